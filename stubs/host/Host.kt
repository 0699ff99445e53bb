/*
 * Stand-in for the Expo host (the app's runtime, which can't run here), shared by the tests and the
 * example; it runs inside Robolectric. It creates each module named in expo-module.config.json,
 * hands it an appContext and runs its functions off the main thread, as Expo does. It also does
 * what Android would do and Robolectric leaves undone: it starts a service that was asked for,
 * delivers later intents to it, destroys it once it stops itself, runs the scheduled jobs, and
 * feeds the microphone a tone at the real rate.
 */
package host

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.credentials.CredentialManager
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.security.Security
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowJobService

/** The host app's launcher activity, which the recording notification opens. */
class HostActivity : Activity()

@Suppress("UNCHECKED_CAST")
class Host {
  val app: Application = RuntimeEnvironment.getApplication()
  val activity: Activity
  val modules: Map<String, ModuleDefinition>
  private var service: ServiceController<out Service>? = null
  private var startId = 0
  private var clock = System.currentTimeMillis()

  init {
    Security.addProvider(AndroidKeyStoreProvider())
    CredentialManager.accounts.clear()
    CredentialManager.chosen = null
    CredentialManager.failure = null
    val launcher = ComponentName(app, HostActivity::class.java)
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(
      launcher,
      IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
    )
    activity = Robolectric.buildActivity(HostActivity::class.java).setup().windowFocusChanged(true).get()
    ShadowAudioRecord.setSourceProvider { Microphone() }
    val names = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    modules = (0 until names.length()).associate {
      val module = Class.forName(names.getString(it)).getConstructor().newInstance() as Module
      module.appContext = AppContext(app, activity)
      module.definition().let { definition -> definition.name to definition }
    }
  }

  /** Calls a module function as JavaScript does; returns its result or throws its error. */
  fun call(module: String, function: String, vararg args: Any?): Any? {
    val body = modules.getValue(module).functions[function] ?: throw NoSuchMethodException("$module.$function")
    val result = CompletableFuture.supplyAsync { runBlocking { body(args.toList()) } }
    while (!result.isDone) pump()
    try {
      return result.get().takeIf { it != Unit }
    } catch (e: ExecutionException) {
      throw e.cause!!
    }
  }

  fun grantMicrophone() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

  fun addAccount(email: String) = CredentialManager.accounts.add(email)

  /** Lets the device run for a while. */
  fun waitFor(millis: Long) {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) pump()
  }

  fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "Timed out" }
      pump()
    }
  }

  /** Runs each scheduled job once, as JobScheduler would, and waits for it to finish. */
  fun runJobs() = app.getSystemService(JobScheduler::class.java).allPendingJobs.map { job ->
    val controller = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create()
    controller.get().onStartJob(JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null))
    waitUntil { Shadow.extract<ShadowJobService>(controller.get()).isJobFinished }
    controller.destroy()
    job.service.shortClassName
  }

  /** Runs the main looper and the service lifecycle once; SystemClock keeps up with real time. */
  fun pump() {
    val now = System.currentTimeMillis()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
    clock = now
    service?.takeIf { shadowOf(it.get()).isStoppedBySelf }?.let {
      it.destroy()
      service = null
    }
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: break
      val controller = service
        ?: Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create()
      service = controller
      controller.withIntent(intent).startCommand(0, ++startId)
    }
    Thread.sleep(5)
  }
}

/** The microphone: a 440 Hz tone as 16-bit samples, delivered at 16 kHz (16,000 bytes a half second). */
class Microphone : ShadowAudioRecord.AudioRecordSource {
  private var sent = 0L
  private var began = 0L

  override fun readInByteArray(data: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
    if (began == 0L) began = System.currentTimeMillis()
    Thread.sleep(maxOf(0L, began + (sent + size) / 32 - System.currentTimeMillis()))
    for (i in 0 until size / 2) {
      val sample = sample(sent / 2 + i)
      data[offset + 2 * i] = sample.toByte()
      data[offset + 2 * i + 1] = (sample shr 8).toByte()
    }
    sent += size
    return size
  }

  companion object {
    fun sample(index: Long) = (8_000 * sin(2 * PI * 440 * index / 16_000)).toInt()
  }
}
