/*
 * Records audio evidence into per-recording encrypted files and exposes their lifecycle to
 * JavaScript through an Expo module. start validates input, the endpoint and free space, saves
 * "preparing" metadata, claims SafetyCaptureService.currentId and launches that service. Audio is
 * stored as AES-GCM records: crypto builds each record, while chunks and recover read them back
 * and check each record's tag against its index. list, delete, clearOwner, upload and sweep all
 * work from the JSON metadata under root, and each of them leaves alone the id held in currentId.
 * upload decrypts the records twice, first to count bytes and then to stream a WAV body over
 * HTTPS.
 */
package expo.modules.dirivesafety

import android.Manifest
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.util.UUID
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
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
      // With no React context this returns false instead of throwing, so the caller sees it the
      // same way as a denied permission.
      val context = appContext.reactContext ?: return@AsyncFunction false
      context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
    }
    // The checks run in order: ids, permission, window focus, endpoint, expiry sweep, the
    // active-recording claim, then space; the first one that fails throws before any file or key
    // exists.
    AsyncFunction("start") { id: String, owner: String, rideId: String, endpointText: String, token: String, retentionHours: Int ->
      val context = appContext.reactContext ?: throw IllegalStateException("App unavailable")
      require(retentionHours in 1..168)
      valid(id); valid(owner); valid(rideId)
      if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        throw IllegalStateException("Permita acesso ao microfone.")
      }
      if (appContext.currentActivity?.hasWindowFocus() != true) throw IllegalStateException("Abra o aplicativo para começar.")
      // openConnection does not connect, so this call only runs the URL checks in connection and
      // then throws the object away.
      connection(endpointText, token).disconnect()
      // Sweeping before the space check means files from expired recordings are already deleted
      // when their bytes are counted.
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
      // Claimed before the save, so list() leaves a starting recording alone.
      SafetyCaptureService.currentId = id
      try {
        key(id, true); save(context, id, metadata)
        val intent = Intent(context, SafetyCaptureService::class.java)
          .putExtra("id", id).putExtra("endpoint", endpointText).putExtra("token", token)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
        else context.startService(intent)
      } catch (e: Exception) { SafetyCaptureService.currentId = null; throw e }
      mapOf("requested" to true)
    }
    AsyncFunction("stop") { SafetyCaptureService.stopCapture("user") }
    AsyncFunction("list") { owner: String ->
      val context = appContext.reactContext ?: throw IllegalStateException("App unavailable")
      scheduleSweep(context); sweep(context); valid(owner)
      // When listFiles returns null, orEmpty turns the result into an empty list.
      root(context).listFiles()?.filter { it.extension == "json" }?.mapNotNull {
        try {
          val metadata = JSONObject(it.readText())
          if (metadata.optString("owner") != owner) return@mapNotNull null
          // A recording left in progress by a killed process is recovered or quarantined
          if (metadata.optString("id") != SafetyCaptureService.currentId && metadata.optString("state") in listOf("preparing", "capturing")) {
            try {
              // recover cuts off a partial trailing record and returns the plaintext size of the
              // records that pass authentication.
              val bytes = recover(context, metadata.getString("id"))
              metadata.put("state", "interrupted").put("reason", "process_interrupted").put("bytes", bytes)
            } catch (e: Exception) {
              // This runs if the key is missing, a record fails its GCM check or a length is out
              // of range.
              metadata.put("state", "quarantined").put("reason", "integrity_failure")
            }
            // Saving the new state means later calls see "interrupted" or "quarantined" and do not
            // run recovery again.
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
          // Unreadable files and entries missing required fields are dropped from the result
          // without an error.
          null
        }
      }.orEmpty()
    }
    AsyncFunction("delete") { owner: String, id: String ->
      val context = appContext.reactContext ?: throw IllegalStateException("App unavailable")
      // info runs valid on the id, and a missing metadata file makes readText throw.
      val metadata = JSONObject(info(context, id).readText())
      // Both a wrong owner and the active recording fail with IllegalStateException.
      check(metadata.getString("owner") == owner && id != SafetyCaptureService.currentId)
      erase(context, id); true
    }
    AsyncFunction("clearOwner") { owner: String ->
      val context = appContext.reactContext ?: throw IllegalStateException("App unavailable")
      SafetyCaptureService.stopCapture("account_closed")
      // Polls up to 100 times at 50 ms, giving about five seconds for the service to clear
      // currentId.
      repeat(100) { if (SafetyCaptureService.currentId == null) return@repeat; Thread.sleep(50) }
      check(SafetyCaptureService.currentId == null)
      root(context).listFiles()?.filter { it.extension == "json" }?.forEach {
        // Metadata that will not parse is skipped, so its files are left in place.
        val metadata = try { JSONObject(it.readText()) } catch (e: Exception) { return@forEach }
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
      // This first pass decrypts and authenticates every record but discards the output; it counts
      // plaintext bytes and rejects a damaged file before any network traffic.
      val size = chunks(context, id) { }
      check(size in 1L..115_200_000L)
      // valid(id) allows only hex digits and hyphens into the query string.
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
        if (target.responseCode !in 200..299) throw IllegalStateException("Envio não confirmado. Seu áudio continua no aparelho.")
        // A 2xx status is not enough; the response body must also be JSON with "ok" set to true.
        check(JSONObject(target.inputStream.bufferedReader().use { it.readText() }).optBoolean("ok"))
        mapOf("ok" to true)
      } finally { target.disconnect() }
    }
    AsyncFunction("cryptoSelfTest") {
      val context = appContext.reactContext ?: throw IllegalStateException("App unavailable")
      val id = UUID.randomUUID().toString(); key(id, true)
      // The byte values repeat 0 through 126.
      val source = ByteArray(32_000) { (it % 127).toByte() }
      data(context, id).writeBytes(crypto(id, 0, source))
      var matched = false
      try {
        chunks(context, id) { matched = it.contentEquals(source) }
        check(matched)
        // Flipping the lowest bit of the last byte changes the GCM tag, so decryption in chunks
        // must throw.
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

internal const val CHANNEL = "jaldezo-safety-audio-v1"
internal const val MAX_BYTES = 256L * 1024L * 1024L
internal const val MAX_SECONDS = 60L * 60L
/**
 * This accepts any 36 characters of lowercase hex digits and hyphens; it does not check where the
 * hyphens are.
 */
private val ID = Regex("""^[a-f0-9-]{36}$""")

/**
 * Calls mkdirs every time, so callers can use the directory without creating it first.
 */
fun root(c: Context): File = File(c.noBackupFilesDir, "safety-audio").apply { mkdirs() }

fun key(id: String, create: Boolean = false): SecretKey {
  val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
  val alias = "jaldezo.safety.$id"
  // An existing alias is reused even when create is true.
  if (!store.containsAlias(alias) && create) {
    KeyGenerator.getInstance("AES", "AndroidKeyStore").apply {
      init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build())
      generateKey()
    }
  }
  // If the alias is missing and create is false, getKey returns null and the cast throws.
  return store.getKey(alias, null) as SecretKey
}

fun valid(id: String): String {
  require(ID.matches(id))
  return id
}

fun info(c: Context, id: String) = File(root(c), "${valid(id)}.json")

fun data(c: Context, id: String) = File(root(c), "${valid(id)}.dsa")

/**
 * The text is written to a .tmp file and then renamed, so readers of the .json never see a
 * half-written file; check throws when the rename fails.
 */
fun save(c: Context, id: String, v: JSONObject) {
  val file = info(c, id)
  val temp = File("${file.path}.tmp")
  temp.writeText(v.toString())
  check(temp.renameTo(file))
}

// Record layout: ciphertext length (int), 12-byte IV, ciphertext with GCM tag.
fun crypto(id: String, index: Int, plain: ByteArray): ByteArray {
  val cipher = Cipher.getInstance("AES/GCM/NoPadding")
  // init without parameters lets the provider pick a fresh 12-byte IV, which cipher.iv returns
  // below.
  cipher.init(Cipher.ENCRYPT_MODE, key(id))
  // Binding the id and the record index as AAD makes a record fail authentication if it is read
  // under a different recording or at a different position.
  cipher.updateAAD("jaldezo-local-v1:$id:$index".toByteArray(Charsets.UTF_8))
  // sealed is the plaintext plus a 16-byte tag, so 32,000 plain bytes give 32,016 sealed bytes and
  // a 32,032-byte record.
  val sealed = cipher.doFinal(plain)
  val stream = ByteArrayOutputStream()
  DataOutputStream(stream).use { output ->
    output.writeInt(sealed.size)
    output.write(cipher.iv)
    output.write(sealed)
  }
  return stream.toByteArray()
}

/**
 * Records are decrypted in file order and passed one at a time to consume; the return value is the
 * total plaintext length, and the first bad record throws.
 */
fun chunks(c: Context, id: String, consume: (ByteArray) -> Unit): Long =
  DataInputStream(BufferedInputStream(FileInputStream(data(c, id)))).use { stream ->
    var total = 0L
    var index = 0
    while (stream.available() > 0) {
      val length = stream.readInt()
      // 16 is a record holding only the tag, and the upper bound 65,552 is 65,536 plaintext bytes
      // plus the tag.
      require(length in 16 until 65553)
      val iv = ByteArray(12)
      stream.readFully(iv)
      val sealed = ByteArray(length)
      stream.readFully(sealed)
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.DECRYPT_MODE, key(id), GCMParameterSpec(128, iv))
      cipher.updateAAD("jaldezo-local-v1:$id:$index".toByteArray(Charsets.UTF_8))
      val plain = cipher.doFinal(sealed)
      total += plain.size
      consume(plain)
      index++
    }
    total
  }

// Verifies every record and truncates an incomplete trailing record; returns the plaintext size.
@Throws(IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
  NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class,
  NoSuchPaddingException::class)
/**
 * Unlike chunks, a short tail here is truncated instead of causing a throw, but a full record with
 * a bad tag or length still throws.
 */
fun recover(c: Context, id: String): Long =
  RandomAccessFile(data(c, id), "rw").use { file ->
    var position = 0L
    var total = 0L
    var index = 0
    while (position < file.length()) {
      // With fewer than 4 bytes left the length field cannot be read, so the tail is cut at the
      // start of that record.
      if (file.length() - position < 4L) {
        file.setLength(position)
        break
      }
      file.seek(position)
      val length = file.readInt()
      require(length in 16 until 65553)
      // A record takes 4 + 12 + length bytes; for length 32,016 at position 0 the file needs
      // 32,032 bytes, or the record is dropped.
      if (file.length() - position < length + 16L) {
        file.setLength(position)
        break
      }
      val iv = ByteArray(12)
      file.readFully(iv)
      val sealed = ByteArray(length)
      file.readFully(sealed)
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.DECRYPT_MODE, key(id), GCMParameterSpec(128, iv))
      cipher.updateAAD("jaldezo-local-v1:$id:$index".toByteArray(Charsets.UTF_8))
      total += cipher.doFinal(sealed).size
      position = file.filePointer
      index++
    }
    // Forces any truncation to storage before the caller saves the updated metadata.
    file.fd.sync()
    total
  }

/**
 * Deletes the audio data, then the metadata, then the Keystore key; the two file deletes do not
 * throw when a file is missing.
 */
fun erase(c: Context, id: String) {
  data(c, id).delete()
  info(c, id).delete()
  val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
  store.deleteEntry("jaldezo.safety.${valid(id)}")
}

internal fun scheduleSweep(c: Context) {
  // Scheduling under a fixed job id replaces the earlier job, so calling this on every start or
  // list keeps one periodic job with a 900,000 ms (15 minute) period.
  c.getSystemService(JobScheduler::class.java)
    .schedule(JobInfo.Builder(31416, ComponentName(c, SafetyRetentionJob::class.java))
      .setPeriodic(900000L).build())
}

// Erases expired captures, except the one currently being recorded.
internal fun sweep(c: Context) {
  // Any failure for a single file is swallowed so the sweep moves on to the rest.
  root(c).listFiles()?.filter { it.extension == "json" }?.forEach { file ->
    try {
      val capture = JSONObject(file.readText())
      // A missing expiresAt reads as 0 and so counts as expired.
      if (capture.optLong("expiresAt") < System.currentTimeMillis() &&
        capture.optString("id") != SafetyCaptureService.currentId) {
        erase(c, capture.getString("id"))
      }
    } catch (e: Exception) {
    }
  }
}

// 44-byte WAV header for 16 kHz mono 16-bit PCM.
fun wav(size: Long): ByteArray {
  val buffer = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
  buffer.put("RIFF".toByteArray(Charsets.UTF_8))
  // RIFF size is the file length minus 8: for 32,000 data bytes this is 36 + 32,000 = 32,036.
  buffer.putInt((36 + size).toInt())
  buffer.put("WAVEfmt ".toByteArray(Charsets.UTF_8))
  buffer.putInt(16)
  buffer.putShort(1)
  buffer.putShort(1)
  buffer.putInt(16000)
  // Byte rate is 16,000 samples × 1 channel × 2 bytes, and block align below is 2.
  buffer.putInt(32000)
  buffer.putShort(2)
  buffer.putShort(16)
  buffer.put("data".toByteArray(Charsets.UTF_8))
  buffer.putInt(size.toInt())
  return buffer.array()
}

@Throws(IOException::class)
internal fun connection(endpoint: String, token: String): HttpsURLConnection {
  val url = URL(endpoint)
  // Requires https, one of the two listed hosts, an exact driver or passenger path, no user info
  // and the default port; otherwise require throws IllegalArgumentException.
  require(url.protocol == "https" && url.host in listOf("api.safety-service.example", "homologacao.safety-service.example") &&
    Regex("/api/safety/(driver|passenger)").matches(url.path) && url.userInfo == null &&
    url.port in listOf(-1, 443))
  val connection = url.openConnection() as HttpsURLConnection
  // With redirects off, a redirect response goes back to the caller, so only the checked host is
  // contacted.
  connection.instanceFollowRedirects = false
  connection.connectTimeout = 8000
  connection.readTimeout = 10000
  connection.setRequestProperty("Authorization", "Bearer $token")
  return connection
}

@Throws(IOException::class, JSONException::class)
internal fun post(endpoint: String, token: String, v: JSONObject): JSONObject {
  // Sends the JSON body through a connection that has passed the same endpoint checks, throws on a
  // non-2xx status and parses the response body as JSON.
  val connection = connection(endpoint, token)
  try {
    connection.requestMethod = "POST"; connection.doOutput = true; connection.setRequestProperty("Content-Type", "application/json")
    connection.outputStream.use { it.write(v.toString().toByteArray(Charsets.UTF_8)) }
    check(connection.responseCode in 200..299)
    return JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
  } finally { connection.disconnect() }
}
