package expo.modules.dirivesafety

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.UUID
import org.json.JSONObject

class SafetyAudioModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("JaldezoSafetyAudio")
    AsyncFunction("uuid") { UUID.randomUUID().toString() }
    AsyncFunction("status") {
      mapOf(
        "recording" to (SafetyCaptureService.currentId != null),
        "activeId" to SafetyCaptureService.currentId
      )
    }
    AsyncFunction("permission") {
      val context = appContext.reactContext ?: return@AsyncFunction false
      context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    }
    AsyncFunction("start") { id: String, owner: String, rideId: String, endpointText: String, token: String, retentionHours: Int ->
      val context = appContext.reactContext ?: throw IllegalStateException("App unavailable")
      require(retentionHours in 1..168)
      valid(id); valid(owner); valid(rideId)
      if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        throw IllegalStateException("Permita acesso ao microfone.")
      }
      // Capture starts only while an activity has window focus; a missing activity is rejected
      // too.
      if (appContext.currentActivity?.hasWindowFocus() != true) throw IllegalStateException("Abra o aplicativo para começar.")
      // Called before any key or file is created, so an exception from connection() leaves nothing
      // behind for this id.
      connection(endpointText, token).disconnect()
      // Sweeping first keeps expired recordings out of the space total below.
      scheduleSweep(context); sweep(context)
      if (SafetyCaptureService.currentId != null) throw IllegalStateException("Já existe gravação.")
      // Stored recordings must stay below 256 MiB minus 64 KiB, with at least 32 MiB free on the device
      val used = root(context).walkTopDown().filter(File::isFile).sumOf(File::length)
      if (used >= 268_369_920L || root(context).usableSpace <= 33_554_432L) throw IllegalStateException("Espaço insuficiente.")
      val metadata = JSONObject()
        .put("id", id).put("owner", owner).put("rideId", rideId)
        .put("createdAt", System.currentTimeMillis())
        .put("expiresAt", System.currentTimeMillis() + retentionHours * 60L * 60 * 1_000)
        .put("state", "preparing").put("bytes", 0)
      // Metadata is saved as "preparing" before the service starts, so list() can recover or
      // quarantine it if the process dies.
      key(id, true); save(context, id, metadata)
      val intent = Intent(context, SafetyCaptureService::class.java)
        .putExtra("id", id).putExtra("endpoint", endpointText).putExtra("token", token)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
      else context.startService(intent)
      mapOf("requested" to true)
    }
    AsyncFunction("stop") { SafetyCaptureService.stopCapture("user") }
    AsyncFunction("list") { owner: String ->
      val context = appContext.reactContext ?: throw IllegalStateException("App unavailable")
      scheduleSweep(context); sweep(context); valid(owner)
      // A missing directory yields an empty list, and unreadable or malformed files are dropped by
      // the catch below.
      root(context).listFiles()?.filter { it.extension == "json" }?.mapNotNull {
        try {
          val metadata = JSONObject(it.readText())
          if (metadata.optString("owner") != owner) return@mapNotNull null
          // A recording left in progress by a killed process is recovered or quarantined
          if (metadata.optString("id") != SafetyCaptureService.currentId && metadata.optString("state") in listOf("preparing", "capturing")) {
            try {
              val bytes = recover(context, metadata.getString("id"))
              metadata.put("state", "interrupted").put("reason", "process_interrupted").put("bytes", bytes)
            } catch (e: Exception) {
              metadata.put("state", "quarantined").put("reason", "integrity_failure")
            }
            save(context, metadata.getString("id"), metadata)
          }
          mapOf(
            "id" to metadata.getString("id"),
            "rideId" to metadata.getString("rideId"),
            "createdAt" to metadata.getLong("createdAt"),
            "expiresAt" to metadata.getLong("expiresAt"),
            "bytes" to metadata.optLong("bytes"),
            "state" to metadata.optString("state"),
            "reason" to metadata.optString("reason")
          )
        } catch (e: Exception) {
          null
        }
      }.orEmpty()
    }
    AsyncFunction("delete") { owner: String, id: String ->
      val context = appContext.reactContext ?: throw IllegalStateException("App unavailable")
      val metadata = JSONObject((info(context, id)).readText())
      check(metadata.getString("owner") == owner && id != SafetyCaptureService.currentId)
      erase(context, id); true
    }
    AsyncFunction("clearOwner") { owner: String ->
      val context = appContext.reactContext ?: throw IllegalStateException("App unavailable")
      SafetyCaptureService.stopCapture("account_closed")
      // Waits up to 100 × 50 ms = 5 s for the service to clear currentId; after that, the
      // remaining iterations return without sleeping.
      repeat(100) { if (SafetyCaptureService.currentId == null) return@repeat; Thread.sleep(50) }
      // Erasure never runs while a capture is still active.
      check(SafetyCaptureService.currentId == null)
      root(context).listFiles()?.filter { it.extension == "json" }?.forEach {
        val metadata = JSONObject(it.readText())
        if (metadata.optString("owner") == owner) erase(context, metadata.getString("id"))
      }
      true
    }
    AsyncFunction("upload") { owner: String, id: String, incidentId: String, endpointText: String, token: String ->
      val context = appContext.reactContext ?: throw IllegalStateException("App unavailable")
      valid(incidentId)
      val metadata = JSONObject(info(context, id).readText())
      check(metadata.getString("owner") == owner && id != SafetyCaptureService.currentId && metadata.getLong("expiresAt") > System.currentTimeMillis())
      check(metadata.optString("state") != "quarantined")
      // This first pass only measures the total length, which the Content-Length and WAV header
      // need.
      val size = chunks(context, id) { }
      // An empty recording is rejected.
      check(size in 1L..115_200_000L)
      val target = connection(endpointText + "?incidentId=" + incidentId + "&recordingId=" + valid(id), token)
      try {
        target.requestMethod = "PUT"
        target.doOutput = true
        target.setRequestProperty("Content-Type", "audio/wav")
        target.setRequestProperty("X-Jaldezo-Authorize-Evidence", "yes")
        // 44-byte WAV header followed by the decrypted audio
        target.setFixedLengthStreamingMode(44 + size)
        target.outputStream.use { output ->
          output.write(wav(size))
          chunks(context, id) { output.write(it) }
        }
        // The recording is never erased here, on failure or on success.
        if (target.responseCode !in 200..299) throw IllegalStateException("Envio não confirmado. Seu áudio continua no aparelho.")
        // A 2xx status alone is not enough; the body must be JSON with ok = true.
        check(JSONObject(target.inputStream.bufferedReader().use { it.readText() }).optBoolean("ok"))
        mapOf("ok" to true)
      } finally { target.disconnect() }
    }
    AsyncFunction("cryptoSelfTest") {
      val context = appContext.reactContext ?: throw IllegalStateException("App unavailable")
      val id = UUID.randomUUID().toString(); key(id, true)
      // 32,000 patterned bytes from 0 to 126, so no microphone is involved.
      val source = ByteArray(32_000) { (it % 127).toByte() }
      data(context, id).writeBytes(crypto(id, 0, source))
      var matched = false
      try {
        // matched reflects only the last chunk, so the data must come back as one chunk equal to
        // source.
        chunks(context, id) { matched = it.contentEquals(source) }
        check(matched)
        // Flipping the lowest bit of the last byte must make chunks() throw.
        val tampered = data(context, id).readBytes(); tampered[tampered.lastIndex] = (tampered.last().toInt() xor 1).toByte()
        data(context, id).writeBytes(tampered)
        val rejected = try {
          chunks(context, id) { }
          false
        } catch (e: Exception) {
          true
        }
        mapOf("roundTrip" to matched, "tamperRejected" to rejected, "microphoneUsed" to false)
      } finally { erase(context, id) }
    }
  }
}
