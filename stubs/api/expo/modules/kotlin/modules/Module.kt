/*
 * Stand-in for the Expo modules runtime (the host program, which can't run here): only the members
 * that the project's modules call. The host part in stubs/host creates the modules and calls them.
 */
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, var currentActivity: Activity?)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

class AsyncFunctionBuilder(val definition: ModuleDefinition, val name: String)

@Suppress("UNCHECKED_CAST", "FunctionName")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
  /** Each function takes the call's arguments in order; suspending ones run in a coroutine. */
  val functions = HashMap<String, suspend (List<Any?>) -> Any?>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun <R, P0> AsyncFunction(name: String, body: (P0) -> R) {
    functions[name] = { body(it[0] as P0) }
  }

  fun <R, P0, P1> AsyncFunction(name: String, body: (P0, P1) -> R) {
    functions[name] = { body(it[0] as P0, it[1] as P1) }
  }

  fun <R, P0, P1, P2, P3, P4> AsyncFunction(name: String, body: (P0, P1, P2, P3, P4) -> R) {
    functions[name] = { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }
  }

  fun <R, P0, P1, P2, P3, P4, P5> AsyncFunction(name: String, body: (P0, P1, P2, P3, P4, P5) -> R) {
    functions[name] = { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5) }
  }
}
