/* Stand-in for the Expo modules runtime: suspending module functions. */
package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunctionBuilder

@Suppress("FunctionName")
infix fun AsyncFunctionBuilder.Coroutine(body: suspend () -> Any?) {
  definition.functions[name] = { body() }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
infix fun <R, P0, P1> AsyncFunctionBuilder.Coroutine(body: suspend (P0, P1) -> R) {
  // Arguments are cast unchecked, whereas Expo converts each one from its JavaScript value.
  definition.functions[name] = { body(it[0] as P0, it[1] as P1) }
}
