/*
 * Exposes Google sign-in and sign-out to JavaScript as an Expo module backed by Android Credential
 * Manager. signIn checks its arguments, claims a single-flight flag, requests a Google ID token on
 * the main thread through the current activity, and returns only that token. Each failure is
 * rethrown as a CodedException with a stable code and a user-facing message, and the flag is
 * released in finally. signOut clears stored credential state through the React context.
 */
package expo.modules.dirivegoogle

import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialCustomException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The whole string must match: digits, a hyphen, then letters, digits, underscores or hyphens,
 * ending in the googleusercontent suffix.
 */
private val googleClientIdPattern = Regex("[0-9]+-[A-Za-z0-9_-]+\\.apps\\.googleusercontent\\.com")
/**
 * Exactly 43 characters from the base64url alphabet with no padding, which is the length of 32
 * bytes encoded unpadded.
 */
private val googleNoncePattern = Regex("[A-Za-z0-9_-]{43}")

class JaldezoGoogleAuthModule : Module() {
  // Set by compareAndSet in signIn and cleared in its finally block, so at most one sign-in runs
  // at a time.
  private val signingIn = AtomicBoolean(false)

  override fun definition() = ModuleDefinition {
    Name("JaldezoGoogleAuth")

    AsyncFunction("signIn") Coroutine { webClientId: String, nonce: String ->
      if (!googleClientIdPattern.matches(webClientId) || !googleNoncePattern.matches(nonce)) {
        throw CodedException(
          "GOOGLE_CONFIGURATION",
          "Configuração Google indisponível.",
          null,
        )
      }
      // A second call fails at once instead of waiting. This throw sits outside the try, so its
      // finally cannot clear the flag still held by the running call.
      if (!signingIn.compareAndSet(false, true)) {
        throw CodedException(
          "GOOGLE_IN_PROGRESS",
          "Já existe um acesso Google em andamento.",
          null,
        )
      }

      try {
        // The lambda's last expression, the idToken map, becomes the result of signIn. Any
        // exception thrown inside reaches the catch clauses below.
        withContext(Dispatchers.Main) {
          val activity = appContext.currentActivity
          if (activity == null) {
            throw CodedException(
              "GOOGLE_NO_ACTIVITY",
              "Reabra o aplicativo e tente novamente.",
              null,
            )
          }

          val option = GetSignInWithGoogleOption.Builder(webClientId)
            .setNonce(nonce)
            .build()
          val request = GetCredentialRequest.Builder()
            .addCredentialOption(option)
            .build()
          val result = CredentialManager.create(activity).getCredential(activity, request)
          val credential = result.credential

          // Only a custom credential of the Google ID token type is accepted. Any other credential
          // type is rejected here.
          if (
            credential !is CustomCredential ||
            credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
          ) {
            throw CodedException(
              "GOOGLE_INVALID_CREDENTIAL",
              "O Google não retornou uma identidade válida.",
              null,
            )
          }

          val googleCredential = GoogleIdTokenCredential.createFrom(credential.data)
          mapOf("idToken" to googleCredential.idToken)
        }
      } catch (error: GetCredentialCancellationException) {
        throw CodedException("GOOGLE_CANCELLED", "Acesso Google cancelado.", null)
      } catch (error: NoCredentialException) {
        throw CodedException(
          "GOOGLE_NO_ACCOUNT",
          "Adicione uma conta Google ao aparelho e tente novamente.",
          null,
        )
      } catch (error: GetCredentialProviderConfigurationException) {
        throw CodedException(
          "GOOGLE_PROVIDER_UNAVAILABLE",
          "Atualize o Google Play Services para continuar.",
          null,
        )
      } catch (error: GetCredentialException) {
        // The more specific GetCredentialException subclasses are caught above, so they must stay
        // before this clause.
        if (error is GetCredentialCustomException) {
          var diagnostic = error.type
          // Unrecognised provider types are reported only by length and a short hash
          if (
            diagnostic.length !in 1..240 ||
            !(diagnostic.startsWith("android.") ||
              diagnostic.startsWith("androidx.") ||
              diagnostic.startsWith("com.google.")) ||
            !Regex("[A-Za-z0-9._:/-]+").matches(diagnostic)
          ) {
            // For example, a type of "foo.bar" fails the prefix check and is logged as CUSTOM_7_
            // followed by twelve hex characters taken from the first six bytes of its SHA-256
            // digest.
            val fingerprint = MessageDigest.getInstance("SHA-256")
              .digest(diagnostic.toByteArray(Charsets.UTF_8))
              .take(6)
              .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            diagnostic = "CUSTOM_${diagnostic.length}_$fingerprint"
          }
          Log.w("JaldezoGoogleAuth", "Credential Manager custom exception type: $diagnostic")
          throw CodedException(
            "GOOGLE_CREDENTIAL_CUSTOM",
            "O provedor Google retornou uma falha personalizada. JALDEZO_TYPE=$diagnostic",
            null,
          )
        }
        Log.w("JaldezoGoogleAuth", "Credential Manager failed: ${error::class.java.simpleName}")
        // Matches on the simple class name, so any subclass not listed falls back to
        // GOOGLE_CREDENTIAL_FAILED.
        val code = when (error::class.java.simpleName) {
          "GetCredentialUnsupportedException" -> "GOOGLE_CREDENTIAL_UNSUPPORTED"
          "GetCredentialUnknownException" -> "GOOGLE_CREDENTIAL_UNKNOWN"
          "GetCredentialInterruptedException" -> "GOOGLE_CREDENTIAL_INTERRUPTED"
          else -> "GOOGLE_CREDENTIAL_FAILED"
        }
        throw CodedException(
          code,
          "O Google não concluiu a seleção de conta.",
          null,
        )
      } catch (error: CodedException) {
        // Codes thrown inside withContext, such as GOOGLE_NO_ACTIVITY or
        // GOOGLE_INVALID_CREDENTIAL, pass through unchanged instead of becoming
        // GOOGLE_NATIVE_ERROR.
        throw error
      } catch (error: Exception) {
        Log.w("JaldezoGoogleAuth", "Unexpected Google auth failure: ${error::class.java.simpleName}")
        throw CodedException(
          "GOOGLE_NATIVE_ERROR",
          "O Android não concluiu o acesso Google.",
          null,
        )
      } finally {
        // Runs on success and on every failure inside the try, so the next signIn can proceed.
        signingIn.set(false)
      }
    }

    // Resolves to null when no React context exists and after a successful clear. Any exception
    // from clearing becomes GOOGLE_SIGNOUT_UNAVAILABLE.
    AsyncFunction("signOut") Coroutine { ->
      val context = appContext.reactContext ?: return@Coroutine null
      try {
        CredentialManager.create(context)
          .clearCredentialState(ClearCredentialStateRequest())
      } catch (error: Exception) {
        throw CodedException(
          "GOOGLE_SIGNOUT_UNAVAILABLE",
          "Não foi possível limpar a seleção Google neste aparelho.",
          null,
        )
      }
      null
    }
  }
}
