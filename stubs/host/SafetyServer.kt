/*
 * Replacement for the safety service (a server that can't be had here): HTTPS on 127.0.0.1:443 for
 * the names that connection() allows, which stubs/hosts maps to this machine. It checks the bearer
 * token given at its start, grants leases until a recording is stopped, and stores each uploaded
 * WAV, once its header matches its body, under target/safety-uploads. One line per request.
 */
package host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/**
 * A single server per process, whose handler threads come from a cached pool and can run at once,
 * so the set of stopped recordings is concurrent.
 */
object SafetyServer {
  val uploads = File("target/safety-uploads")
  private val password = "changeit".toCharArray()
  private val id = Regex("[a-f0-9-]{36}")
  /**
   * Recording ids that received a stop; from then on, any lease for one of them answers allowed
   * false, and no path removes an id.
   */
  private val stopped = ConcurrentHashMap.newKeySet<String>()
  private var server: HttpsServer? = null

  /** Starts the server once; its certificate, for both names, is made on the first start. */
  @Synchronized
  fun start(token: String) {
    // Later calls, even with another token, keep the first server and the token it checks.
    if (server != null) return
    val store = File("target/safety-service.p12")
    // keytool runs only when the store file is missing, so a store left by an earlier run is
    // reused as it is.
    if (!store.exists()) {
      store.parentFile.mkdirs()
      val keytool = ProcessBuilder(
        "keytool", "-genkeypair", "-alias", "safety-service", "-keyalg", "RSA", "-keysize", "2048",
        "-validity", "3650", "-dname", "CN=api.safety-service.example",
        "-ext", "SAN=dns:api.safety-service.example,dns:homologacao.safety-service.example",
        "-storetype", "PKCS12", "-keystore", store.path, "-storepass", String(password),
      ).inheritIO().start()
      // waitFor blocks until keytool exits, and a nonzero exit fails the start before any socket
      // is bound.
      check(keytool.waitFor() == 0) { "keytool failed" }
    }
    val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
    val managers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers
    server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
      // Null trust managers and a null random source make SSLContext use its defaults; no client
      // certificate is asked for.
      httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers, null, null) })
      executor = Executors.newCachedThreadPool()
      // This context takes every path under /api/safety/, so handle itself answers 404 for
      // anything but driver or passenger; use closes the exchange after the reply.
      createContext("/api/safety/") { exchange -> exchange.use { handle(it, token) } }
      start()
    }
    println("safety-service: listening on https://127.0.0.1:443")
  }

  private fun handle(exchange: HttpExchange, token: String) {
    val body = exchange.requestBody.readBytes()
    // A pair without = maps its name to itself, since substringAfter returns the whole string, so
    // "a=1&b" gives a to 1 and b to b.
    val query = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
    // The checks run in order (path, token, method), so a wrong path gives 404 even without a
    // token.
    val (status, answer) = when {
      !Regex("/api/safety/(driver|passenger)").matches(exchange.requestURI.path) -> 404 to JSONObject()
      exchange.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401 to JSONObject()
      exchange.requestMethod == "POST" -> post(JSONObject(String(body)))
      exchange.requestMethod == "PUT" -> put(query["incidentId"].orEmpty(), query["recordingId"].orEmpty(), body)
      else -> 405 to JSONObject()
    }
    val request = if (exchange.requestMethod == "POST") String(body) else "${body.size} bytes"
    println("safety-service: ${exchange.requestMethod} ${exchange.requestURI} $request -> $status $answer")
    val bytes = answer.toString().toByteArray()
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  private fun post(request: JSONObject): Pair<Int, JSONObject> {
    val recording = request.optString("recordingId")
    // An unknown or missing action gives 400, while a missing recordingId becomes "" and is leased
    // or stopped under that key.
    return when (request.optString("action")) {
      "lease" -> 200 to JSONObject().put("allowed", recording !in stopped)
      "stop" -> {
        stopped.add(recording)
        200 to JSONObject()
      }
      else -> 400 to JSONObject()
    }
  }

  private fun put(incident: String, recording: String, wav: ByteArray): Pair<Int, JSONObject> {
    val header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
    // For a 16,044-byte upload, offset 4 must hold 16,036 and offset 40 must hold 16,000, and the
    // format at offset 20 must be 1 (PCM); at least one data byte is required.
    val valid = id.matches(incident) && id.matches(recording) && wav.size > 44 &&
      String(wav, 0, 4) == "RIFF" && header.getInt(4) == wav.size - 8 && String(wav, 8, 8) == "WAVEfmt " &&
      header.getShort(20).toInt() == 1 && String(wav, 36, 4) == "data" && header.getInt(40) == wav.size - 44
    if (!valid) return 400 to JSONObject().put("ok", false)
    uploads.mkdirs()
    // A second upload for the same pair of ids overwrites the first.
    File(uploads, "$incident-$recording.wav").writeBytes(wav)
    return 200 to JSONObject().put("ok", true)
  }
}

fun main(args: Array<String>) = SafetyServer.start(args[0])
