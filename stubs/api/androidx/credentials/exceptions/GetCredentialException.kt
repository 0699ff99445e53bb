/* Stand-in for Credential Manager's errors: those that the project catches. */
package androidx.credentials.exceptions

open class GetCredentialException(open val type: String, message: String? = null) : Exception(message)

/**
 * Takes no message, unlike the library's class, whose message is optional.
 */
class GetCredentialCancellationException : GetCredentialException("android.credentials.GetCredentialException.TYPE_USER_CANCELED")

class GetCredentialCustomException(override val type: String, message: String? = null) : GetCredentialException(type, message)

class GetCredentialProviderConfigurationException : GetCredentialException("androidx.credentials.TYPE_GET_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION")

class NoCredentialException : GetCredentialException("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL")
