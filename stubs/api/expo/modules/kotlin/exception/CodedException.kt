/* Stand-in for the Expo modules runtime: an error that JavaScript receives with its code. */
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
