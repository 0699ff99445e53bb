/*
 * The start: plays the Expo host on a file of calls, one a line, as the app's JavaScript makes them:
 * `Module.function [JSON arguments]`. Other lines stand for the user or the device: `wait MS`,
 * `grant microphone`, `account EMAIL` (a Google account on the device) and `jobs` (run the
 * scheduled jobs). Each call prints its result, or its error's code and message, and the run goes on.
 * Robolectric plays Android, so the run goes through its JUnit runner; it is no test.
 */
package example

import expo.modules.kotlin.exception.CodedException
import host.Host
import java.io.File
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val host = Host()
    File(System.getProperty("calls")).forEachLine { line ->
      val (what, rest) = line.trim().split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
      val result = when {
        what.isEmpty() || what.startsWith("#") -> return@forEachLine
        what == "wait" -> host.waitFor(rest.toLong())
        what == "grant" -> host.grantMicrophone()
        what == "account" -> host.addAccount(rest)
        what == "jobs" -> host.runJobs()
        else -> try {
          val args = JSONArray(rest.ifEmpty { "[]" }).let { array -> Array(array.length()) { array.get(it) } }
          JSONObject.wrap(host.call(what.substringBefore("."), what.substringAfter("."), *args))
        } catch (e: Exception) {
          "error ${(e as? CodedException)?.code ?: e.javaClass.simpleName}: ${e.message}"
        }
      }
      println("$line\n  -> ${if (result == Unit) "done" else result}")
    }
  }
}

fun main(args: Array<String>) {
  System.setProperty("calls", args[0])
  val result = JUnitCore.runClasses(Example::class.java)
  result.failures.forEach { println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}
