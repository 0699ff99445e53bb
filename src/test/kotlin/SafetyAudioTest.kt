/*
 * Exercises the JaldezoSafetyAudio module end to end. Each test makes a Host, makes sure the local
 * safety server runs with TOKEN, and calls the module as JavaScript would, while the host feeds
 * the microphone a tone and runs the capture service. To fake killed processes, tampering and
 * expiry, the tests rewrite a recording's metadata and data files through save, info and data.
 * They then check what list, upload, delete, clearOwner and the retention job make of those files.
 * After each test, any capture still running is stopped and waited out.
 */
import android.app.NotificationManager
import expo.modules.dirivesafety.SafetyCaptureService
import expo.modules.dirivesafety.data
import expo.modules.dirivesafety.info
import expo.modules.dirivesafety.key
import expo.modules.dirivesafety.save
import host.AndroidKeyStoreProvider
import host.Host
import host.Microphone
import host.SafetyServer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SafetyAudioTest {
  /**
   * SafetyServer.start returns at once if the server already runs, so one server with this token
   * serves the whole run.
   */
  private val host = Host().also { SafetyServer.start(TOKEN) }
  /**
   * A fresh owner for each test keeps list from showing recordings that earlier tests left on
   * disk.
   */
  private val owner = UUID.randomUUID().toString()

  private fun audio(function: String, vararg args: Any?) = host.call("JaldezoSafetyAudio", function, *args)

  private fun start(id: String, token: String = TOKEN) =
    audio("start", id, owner, UUID.randomUUID().toString(), ENDPOINT, token, 24)

  /**
   * Reread on each call, since the running capture keeps growing the byte count stored in it.
   */
  private fun meta(id: String) = JSONObject(info(host.app, id).readText())

  /** Records until the capture has a second of audio, then stops it as the user would. */
  private fun record(): String {
    val id = UUID.randomUUID().toString()
    host.grantMicrophone()
    start(id)
    // The tone arrives at 32,000 bytes a second (16,000 two-byte samples), so this waits for one
    // second of audio.
    host.waitUntil { meta(id).getLong("bytes") >= 32_000 }
    audio("stop")
    host.waitUntil { SafetyCaptureService.currentId == null }
    return id
  }

  private fun upload(id: String, incident: String = UUID.randomUUID().toString()) =
    audio("upload", owner, id, incident, ENDPOINT, TOKEN)

  private fun list() = (audio("list", owner) as List<*>).map { it as Map<*, *> }

  @After
  fun stopCapture() {
    // Runs even when a test has failed, so no capture carries over into the next test.
    SafetyCaptureService.stopCapture("test_end")
    host.waitUntil { SafetyCaptureService.currentId == null }
  }

  @Test
  fun uuidStatusAndPermission() {
    assertTrue(Regex("[a-f0-9-]{36}").matches(audio("uuid") as String))
    assertEquals(mapOf("recording" to false, "activeId" to null), audio("status"))
    assertEquals(false, audio("permission"))
    host.grantMicrophone()
    assertEquals(true, audio("permission"))
  }

  @Test
  fun cryptoSelfTest() {
    assertEquals(mapOf("roundTrip" to true, "tamperRejected" to true, "microphoneUsed" to false), audio("cryptoSelfTest"))
  }

  @Test
  fun startRecordsUntilStopAndEndsProtected() {
    val id = UUID.randomUUID().toString()
    host.grantMicrophone()
    // list before the service starts
    val functions = host.modules.getValue("JaldezoSafetyAudio").functions
    // Calling the functions directly skips the looper pumping that Host.call does, so the service
    // has not started yet and list still shows the recording as preparing.
    runBlocking {
      assertEquals(mapOf("requested" to true), functions.getValue("start")(listOf(id, owner, INCIDENT, ENDPOINT, TOKEN, 24)))
      assertEquals("preparing", (functions.getValue("list")(listOf(owner)) as List<Map<*, *>>).single()["state"])
    }
    // 64,000 bytes is two seconds of tone.
    host.waitUntil { meta(id).getLong("bytes") >= 64_000 }
    assertEquals(mapOf("recording" to true, "activeId" to id), audio("status"))
    assertEquals(true, SafetyCaptureService.snapshot()["capturing"])
    audio("stop")
    host.waitUntil { SafetyCaptureService.currentId == null }
    assertEquals("protected", meta(id).getString("state"))
    assertEquals("user", meta(id).getString("reason"))
    assertTrue(meta(id).getLong("bytes") >= 64_000)
  }

  @Test
  fun startRefusesABadIdOrNoMicrophoneAndAWrongTokenFails() {
    assertThrows(IllegalArgumentException::class.java) { start("not-an-id") }
    val message = assertThrows(IllegalStateException::class.java) { start(UUID.randomUUID().toString()) }.message
    assertEquals("Permita acesso ao microfone.", message)
    val id = UUID.randomUUID().toString()
    host.grantMicrophone()
    // The server answers 401 to any other token; start still returns, and the capture then ends as
    // failed.
    start(id, token = "wrong-token")
    host.waitUntil { SafetyCaptureService.currentId == null && meta(id).has("reason") }
    assertEquals("failed", meta(id).getString("state"))
    assertEquals("capture_interrupted", meta(id).getString("reason"))
  }

  @Test
  fun notificationStopActionEndsTheCapture() {
    host.grantMicrophone()
    val id = UUID.randomUUID().toString()
    start(id)
    val notifications = shadowOf(host.app.getSystemService(NotificationManager::class.java))
    host.waitUntil { SafetyCaptureService.currentId == id && notifications.allNotifications.isNotEmpty() }
    val notification = notifications.allNotifications.last()
    // The notification's stop action records the reason manual, where the stop function records
    // user.
    notification.actions.single { it.title == "Parar gravação" }.actionIntent.send()
    host.waitUntil { SafetyCaptureService.currentId == null }
    assertEquals("manual", meta(id).getString("reason"))
  }

  @Test
  fun listShowsTheOwnersRecordingsAndRecoversOrQuarantinesKilledOnes() {
    val torn = record()
    val bytes = meta(torn).getLong("bytes")
    // Putting the state back to capturing, with no capture running, stands for a recording whose
    // process was killed.
    save(host.app, torn, meta(torn).put("state", "capturing"))
    // A write cut short by the kill leaves the front of a record.
    data(host.app, torn).appendBytes(data(host.app, torn).readBytes().copyOf(100))
    val broken = record()
    save(host.app, broken, meta(broken).put("state", "capturing"))
    // One flipped bit in byte 40 is enough for list to quarantine the recording.
    val sealed = data(host.app, broken).readBytes().also { it[40] = (it[40].toInt() xor 1).toByte() }
    data(host.app, broken).writeBytes(sealed)
    val other = UUID.randomUUID().toString()
    // Another owner's recording, copied from torn's metadata, which list must leave out.
    save(host.app, other, meta(torn).put("id", other).put("owner", UUID.randomUUID().toString()))
    val listed = list().associateBy { it["id"] }
    assertEquals(setOf(torn, broken), listed.keys)
    assertEquals("interrupted", listed.getValue(torn)["state"])
    // Recovery keeps the byte count from before the partial record was appended, dropping that
    // tail.
    assertEquals(bytes, listed.getValue(torn)["bytes"])
    assertEquals("quarantined", listed.getValue(broken)["state"])
    assertThrows(IllegalStateException::class.java) { upload(broken) }
  }

  @Test
  fun uploadSendsTheToneAsWavAndRefusesExpiredRecordings() {
    val id = record()
    assertEquals(mapOf("ok" to true), upload(id, incident = INCIDENT))
    val wav = File(SafetyServer.uploads, "$INCIDENT-$id.wav").readBytes()
    // Samples follow the 44-byte WAV header as little-endian 16-bit values, each standing for two
    // bytes of the recording.
    val samples = ByteBuffer.wrap(wav, 44, wav.size - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    assertEquals(meta(id).getLong("bytes"), 2L * samples.remaining())
    // Each sample must match the tone from index 0, so nothing was lost, added or reordered.
    for (i in 0 until samples.remaining()) assertEquals(Microphone.sample(i.toLong()), samples.get(i).toInt())
    // An expiresAt one millisecond in the past already makes upload refuse.
    save(host.app, id, meta(id).put("expiresAt", System.currentTimeMillis() - 1))
    assertThrows(IllegalStateException::class.java) { upload(id) }
  }

  @Test
  fun deleteAndClearOwnerEraseTheOwnersRecordingsAndKeys() {
    val id = record()
    assertThrows(IllegalStateException::class.java) { audio("delete", UUID.randomUUID().toString(), id) }
    assertEquals(true, audio("delete", owner, id))
    assertFalse(data(host.app, id).exists() || info(host.app, id).exists())
    // Deleting also drops the keystore alias jaldezo.safety followed by the ID.
    assertFalse(AndroidKeyStoreProvider.keys.containsKey("jaldezo.safety.$id"))
    val kept = UUID.randomUUID().toString()
    val cleared = UUID.randomUUID().toString()
    key(cleared, true)
    save(host.app, cleared, JSONObject().put("id", cleared).put("owner", owner))
    save(host.app, kept, JSONObject().put("id", kept).put("owner", UUID.randomUUID().toString()))
    // A malformed metadata file beside the others must not stop clearOwner.
    info(host.app, kept).resolveSibling("torn.json").writeText("{")
    assertEquals(true, audio("clearOwner", owner))
    assertFalse(info(host.app, cleared).exists() || AndroidKeyStoreProvider.keys.containsKey("jaldezo.safety.$cleared"))
    // Another owner's recording is kept.
    assertTrue(info(host.app, kept).exists())
  }

  @Test
  fun retentionJobErasesOnlyExpiredRecordings() {
    assertEquals(emptyList<Any>(), list())
    val expired = UUID.randomUUID().toString()
    val fresh = UUID.randomUUID().toString()
    save(host.app, expired, JSONObject().put("id", expired).put("expiresAt", System.currentTimeMillis() - 1))
    save(host.app, fresh, JSONObject().put("id", fresh).put("expiresAt", System.currentTimeMillis() + 60_000))
    host.runJobs()
    // The recording that expired a millisecond ago is erased; the one due in a minute stays.
    assertFalse(info(host.app, expired).exists())
    assertTrue(info(host.app, fresh).exists())
  }

  companion object {
    const val INCIDENT = "0dd1ce00-aaaa-4bbb-8ccc-000000000001"
    const val TOKEN = "test-token"
    /**
     * Its host name is one that the local server's certificate covers.
     */
    const val ENDPOINT = "https://api.safety-service.example/api/safety/passenger"
  }
}
