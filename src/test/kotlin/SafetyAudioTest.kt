import expo.modules.dirivesafety.SafetyCaptureService
import expo.modules.dirivesafety.data
import expo.modules.dirivesafety.info
import host.AndroidKeyStoreProvider
import host.Host
import host.Microphone
import host.SafetyServer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SafetyAudioTest {
  private val host = Host().also { SafetyServer.start(TOKEN) }
  private val owner = UUID.randomUUID().toString()

  private fun audio(function: String, vararg args: Any?) = host.call("JaldezoSafetyAudio", function, *args)

  private fun start(id: String, token: String = TOKEN, owner: String = this.owner) =
    audio("start", id, owner, UUID.randomUUID().toString(), ENDPOINT, token, 24)

  private fun meta(id: String) = JSONObject(info(host.app, id).readText())

  /** Records until the capture has [seconds] of audio, then stops it as the user would. */
  private fun record(seconds: Long = 1): String {
    val id = UUID.randomUUID().toString()
    host.grantMicrophone()
    start(id)
    host.waitUntil { SafetyCaptureService.bytes >= seconds * 32_000 }
    audio("stop")
    host.waitUntil { SafetyCaptureService.currentId == null }
    return id
  }

  private fun list() = (audio("list", owner) as List<*>).map { it as Map<*, *> }

  @After
  fun stopCapture() {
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
    assertEquals(mapOf("requested" to true), start(id))
    host.waitUntil { SafetyCaptureService.snapshot()["seconds"] as Long >= 2 }
    assertEquals(mapOf("recording" to true, "activeId" to id), audio("status"))
    assertEquals(true, SafetyCaptureService.snapshot()["capturing"])
    audio("stop")
    host.waitUntil { SafetyCaptureService.currentId == null }
    assertEquals("protected", meta(id).getString("state"))
    assertEquals("user", meta(id).getString("reason"))
    assertTrue(meta(id).getLong("bytes") >= 64_000)
  }

  companion object {
    const val TOKEN = "test-token"
    const val ENDPOINT = "https://api.safety-service.example/api/safety/passenger"
  }
}
