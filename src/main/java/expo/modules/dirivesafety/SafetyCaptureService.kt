/*
 * Runs a foreground service that records 16 kHz mono 16-bit microphone audio to a per-recording
 * file while a remote endpoint keeps granting a lease. onStartCommand publishes the shared
 * companion state and hands capture to a single background thread. That thread asks for the first
 * lease, then reads half-second chunks and writes each one through crypto. A lease renewer, a
 * one-second watchdog, a recording callback and stopCapture each end the loop by clearing running.
 * The finally block releases everything, records the final state and reason, and sends a stop
 * request.
 */
package expo.modules.dirivesafety

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.json.JSONObject
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.max

class SafetyCaptureService : Service() {
  /**
   * Set by the recording callback on the main looper when the system silences this recorder, and
   * checked after every read.
   */
  private var silenced = false
  /**
   * The capture id this instance started. onDestroy compares it with the shared currentId so it
   * only ends a capture that it owns.
   */
  private var ownedId: String? = null
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A STOP action only stops the service when no capture is registered. Otherwise the capture's
    // finally block calls stopSelf once the loop has unwound.
    if (intent?.action == "STOP") { stopCapture("manual"); if (currentId == null) stopSelf(); return START_NOT_STICKY }
    val id = intent?.getStringExtra("id")
    if (intent == null || id == null) { stopSelf(); return START_NOT_STICKY }
    // A start request that arrives while another capture is active or claimed is ignored, and the
    // current recording carries on.
    if (currentId != null && currentId != id) return START_NOT_STICKY
    ownedId = id
    activeService = this
    // Resets the companion fields that snapshot reads. This happens before the foreground call so
    // that a failed start can roll them back in the catch block.
    currentId = id; running = true; stopReason = ""; lastSample = 0; bytes = 0; started = SystemClock.elapsedRealtime()
    try {
      val manager = getSystemService(NotificationManager::class.java)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(NotificationChannel(CHANNEL, "Gravação de segurança", NotificationManager.IMPORTANCE_LOW))
      val mainIntent = packageManager.getLaunchIntentForPackage(packageName)
      val openIntent = PendingIntent.getActivity(this, 21, mainIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
      val stopIntent = PendingIntent.getService(this, 22, Intent(this, SafetyCaptureService::class.java).setAction("STOP"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
      val notification = notificationBuilder().setSmallIcon(android.R.drawable.ic_btn_speak_now).setContentTitle("Gravação de segurança do Dirivê").setContentText("Preparando microfone · toque para abrir").setContentIntent(openIntent).addAction(Notification.Action.Builder(null, "Parar gravação", stopIntent).build()).setOngoing(true).build()
      // From API 29 the service is started with the microphone foreground type. Older versions
      // take the two-argument form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(31415, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) else startForeground(31415, notification)
      executor.execute { val endpoint = intent.getStringExtra("endpoint")!!; val token = intent.getStringExtra("token")!!; capture(id, endpoint, token) }
    } catch (_: Exception) { stopReason = "start_failed"; running = false; currentId = null; stopSelf() }
    return START_NOT_STICKY
  }
  private fun capture(id: String, endpoint: String, token: String) {
    // If the info file can't be read or parsed, the method returns before the try block. None of
    // the cleanup or the stop request below runs in that case.
    val meta = try { JSONObject(info(this, id).readText()) } catch (_: Exception) { running = false; stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return }
    val rideId = meta.getString("rideId")
    val manager = getSystemService(AudioManager::class.java)
    val callback = object : AudioManager.AudioRecordingCallback() {
      override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
        // Only configurations whose session id matches the current recorder count. A silenced
        // match clears running, and the next read then throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) configs.forEach { if (it.clientAudioSessionId == recorder?.audioSessionId && it.isClientSilenced) { silenced = true; stopReason = "microphone_interrupted"; running = false } }
      }
    }
    var stream: FileOutputStream? = null
    try {
      // The first lease is sent with capturing false, and the server must answer allowed. A
      // refusal throws here, and the catch records capture_interrupted.
      check(post(endpoint, token, JSONObject().put("action", "lease").put("rideId", rideId).put("recordingId", id).put("capturing", false)).optBoolean("allowed"))
      // Catches a stop that arrived while the lease request was in flight.
      check(running)
      // Each granted lease allows 45 s. With renewals every 10 s, roughly four renewals can fail
      // in a row before the loop stops with connection_lost.
      allowedUntil = SystemClock.elapsedRealtime() + 45000
      val minimum = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
      check(minimum > 0)
      // Uses at least 32_000 bytes, which is one second at 16_000 samples × 2 bytes, or twice the
      // device minimum if that is larger.
      val record = AudioRecord(MediaRecorder.AudioSource.MIC, 16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, max(minimum * 2, 32_000))
      recorder = record
      check(record.state == AudioRecord.STATE_INITIALIZED)
      manager.registerAudioRecordingCallback(callback, Handler(Looper.getMainLooper()))
      val out = FileOutputStream(data(this, id))
      stream = out
      check(running); record.startRecording(); check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING)
      // Renew the server lease; a refusal ends the capture
      leaseExecutor.scheduleWithFixedDelay({ if (!running) return@scheduleWithFixedDelay; try {
        // Tells the server whether a chunk arrived within the last 2 s. Network errors are
        // swallowed, so allowedUntil simply runs down.
        val capturing = SystemClock.elapsedRealtime() - lastSample < 2000
        if (post(endpoint, token, JSONObject().put("action", "lease").put("rideId", rideId).put("recordingId", id).put("capturing", capturing)).optBoolean("allowed")) allowedUntil = SystemClock.elapsedRealtime() + 45000 else { stopReason = "ride_or_consent_ended"; running = false }
      } catch (_: Exception) {} }, 10, 10, TimeUnit.SECONDS)
      var notificationShown = false
      val mainIntent = packageManager.getLaunchIntentForPackage(packageName)
      val openIntent = PendingIntent.getActivity(this, 21, mainIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
      val stopIntent = PendingIntent.getService(this, 22, Intent(this, SafetyCaptureService::class.java).setAction("STOP"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
      val active = notificationBuilder().setSmallIcon(android.R.drawable.ic_btn_speak_now).setContentTitle("Gravação de segurança em andamento").setContentText("Microfone ativo · abra o Dirivê para parar").setContentIntent(openIntent).addAction(Notification.Action.Builder(null, "Parar gravação", stopIntent).build()).setOngoing(true).build()
      // Stops the recorder even while the capture loop is blocked in read()
      watchdog.scheduleWithFixedDelay({ if (running && (SystemClock.elapsedRealtime() > allowedUntil || SystemClock.elapsedRealtime() - started > MAX_SECONDS * 1_000 || checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) { stopReason = "safety_watchdog"; running = false; try { recorder?.stop() } catch (_: Exception) {} } }, 1, 1, TimeUnit.SECONDS)
      // 16_000 bytes is half a second of audio per blocking read.
      val buffer = ByteArray(16_000)
      var sampleIndex = 0
      var flushedBytes = 0L
      while (running) {
        // Each pass checks the stop conditions in order: lease expiry, the one-hour cap,
        // permission, and then storage. The first one that fails sets the reason.
        if (SystemClock.elapsedRealtime() > allowedUntil) { stopReason = "connection_lost"; break }
        if (SystemClock.elapsedRealtime() - started > MAX_SECONDS * 1_000) { stopReason = "duration_limit"; break }
        if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { stopReason = "permission_revoked"; break }
        // Stops when less than 16 MiB is free or this recording has reached 256 MiB of raw audio.
        if (root(this).usableSpace < 16 * 1024 * 1024 || bytes >= MAX_BYTES) { stopReason = "storage_limit"; break }
        // Also stops when all files under root together reach 256 MiB.
        if ((root(this).listFiles()?.sumOf { it.length() } ?: 0L) >= MAX_BYTES) { stopReason = "storage_limit"; break }
        val count = record.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
        // A zero or negative count also covers reads that end because another path stopped the
        // recorder. A reason set earlier is kept by the catch block.
        if (count <= 0 || silenced) throw IOException("Microphone interrupted")
        out.write(crypto(id, sampleIndex++, buffer.copyOf(count)))
        // bytes counts raw audio, not the size of what crypto returned, so bytes / 32_000 gives
        // seconds of audio.
        bytes += count
        lastSample = SystemClock.elapsedRealtime()
        // The notification changes to the active text only after the first real chunk has been
        // written.
        if (!notificationShown) { getSystemService(NotificationManager::class.java).notify(31415, active); notificationShown = true }
        // About once per second of audio, the file is synced to disk and the metadata is saved.
        // For example, after 64_000 bytes flushedBytes becomes 64_000 and the next save happens at
        // 96_000.
        if (bytes - flushedBytes >= 32_000) { out.fd.sync(); save(this, id, meta.put("state", "capturing").put("bytes", bytes)); flushedBytes = bytes }
      }
    } catch (_: Exception) { if (stopReason.isEmpty()) stopReason = "capture_interrupted" } finally {
      running = false
      lastSample = 0
      leaseExecutor.shutdownNow()
      watchdog.shutdownNow()
      try { recorder?.stop() } catch (_: Exception) {}
      recorder?.release()
      recorder = null
      manager.unregisterAudioRecordingCallback(callback)
      try { stream?.fd?.sync(); stream?.close() } catch (_: Exception) {}
      // The state is protected when any audio was written and failed otherwise. An empty reason
      // becomes stopped.
      meta.put("state", if (bytes > 0) "protected" else "failed").put("bytes", bytes).put("reason", stopReason.ifEmpty { "stopped" })
      // The metadata is only rewritten if the info file still exists.
      try { if (info(this, id).exists()) save(this, id, meta) } catch (_: Exception) { stopReason = "metadata_failure" }
      // The stop request runs on its own thread so that cleanup does not wait on the network. Its
      // failures are ignored.
      Thread { try { post(endpoint, token, JSONObject().put("action", "stop").put("rideId", rideId).put("recordingId", id)) } catch (_: Exception) {} }.start()
      // Cleared before stopSelf so that a later start request is accepted.
      currentId = null
      stopForeground(STOP_FOREGROUND_REMOVE)
      stopSelf()
    }
  }
  override fun onTaskRemoved(rootIntent: Intent?) { stopCapture("app_closed"); super.onTaskRemoved(rootIntent) }
  override fun onDestroy() {
    // A capture is only ended here if the shared id still belongs to this instance.
    if (currentId == ownedId) { stopCapture("service_destroyed"); currentId = null }
    activeService = null
    try { recorder?.stop() } catch (_: Exception) {}
    executor.shutdown()
    leaseExecutor.shutdownNow()
    watchdog.shutdownNow()
    super.onDestroy()
  }
  private val executor = Executors.newSingleThreadExecutor()
  private val leaseExecutor = Executors.newSingleThreadScheduledExecutor()
  private val watchdog = Executors.newSingleThreadScheduledExecutor()
  /**
   * Volatile because the main-looper callback, the watchdog and stopCapture all read it from other
   * threads.
   */
  @Volatile private var recorder: AudioRecord? = null
  @Volatile private var allowedUntil = 0L
  private fun notificationBuilder(): Notification.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL) else Notification.Builder(this)
  companion object {
    @Volatile private var activeService: SafetyCaptureService? = null
    // Companion fields are shared across instances and read by snapshot from any thread. They are
    // written by the service and by stopCapture.
    @Volatile var currentId: String? = null
    @Volatile var running = false
    @Volatile var bytes = 0L; @Volatile var started = 0L
    @Volatile var lastSample = 0L
    @Volatile var stopReason = ""
    // capturing is true only if a chunk arrived within the last 2 s. seconds uses integer
    // division, so 80_000 bytes reports 2.
    fun snapshot() = mapOf("id" to currentId, "capturing" to (running && lastSample > 0 && SystemClock.elapsedRealtime() - lastSample < 2_000), "seconds" to (bytes / 32_000), "bytes" to bytes, "reason" to stopReason)
    // Stopping the recorder unblocks a pending read. The loop then exits with the reason set here
    // rather than a later one.
    fun stopCapture(reason: String) { stopReason = reason; running = false; try { activeService?.recorder?.stop() } catch (_: Exception) {} }
  }
  override fun onBind(intent: Intent?): Nothing? = null
}
