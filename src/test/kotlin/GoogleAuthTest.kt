import android.util.Base64
import androidx.credentials.CredentialManager
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialCustomException
import expo.modules.kotlin.exception.CodedException
import host.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleAuthTest {
  private val host = Host()
  private val clientId = "123456789012-abcdef.apps.googleusercontent.com"
  private val nonce = "n".repeat(43)

  /**
   * Calls signIn and returns the CodedException it must throw, so the test can check its code and
   * message.
   */
  private fun failure(vararg args: Any?) =
    assertThrows(CodedException::class.java) { host.call("JaldezoGoogleAuth", "signIn", *args) }

  @Test
  fun signInGivesAnIdTokenForTheClientAndNonce() {
    // A malformed client ID fails with the configuration code even when no account is present.
    assertEquals("GOOGLE_CONFIGURATION", failure("not-a-client-id", nonce).code)
    assertEquals("GOOGLE_NO_ACCOUNT", failure(clientId, nonce).code)
    host.addAccount("rider@example.com")
    val token = (host.call("JaldezoGoogleAuth", "signIn", clientId, nonce) as Map<*, *>)["idToken"] as String
    // The token's middle dot-separated part is Base64url JSON that holds the claims.
    val claims = JSONObject(String(Base64.decode(token.split(".")[1], Base64.URL_SAFE)))
    assertEquals(clientId, claims.getString("aud"))
    assertEquals(nonce, claims.getString("nonce"))
    assertEquals("rider@example.com", claims.getString("email"))
  }

  @Test
  fun signOutClearsTheRememberedChoice() {
    host.addAccount("rider@example.com")
    host.call("JaldezoGoogleAuth", "signIn", clientId, nonce)
    assertEquals("rider@example.com", CredentialManager.chosen)
    assertNull(host.call("JaldezoGoogleAuth", "signOut"))
    assertNull(CredentialManager.chosen)
  }

  @Test
  fun providerErrorsMapToCodesAndHideUnknownTypes() {
    CredentialManager.failure = GetCredentialCancellationException()
    assertEquals("GOOGLE_CANCELLED", failure(clientId, nonce).code)
    CredentialManager.failure = GetCredentialCustomException("androidx.credentials.TYPE_X")
    assertTrue(failure(clientId, nonce).message!!.endsWith("JALDEZO_TYPE=androidx.credentials.TYPE_X"))
    val secret = "x".repeat(300)
    CredentialManager.failure = GetCredentialCustomException(secret)
    val custom = failure(clientId, nonce)
    assertEquals("GOOGLE_CREDENTIAL_CUSTOM", custom.code)
    // An unknown 300-character type is shown as CUSTOM_300_ followed by 12 hex digits, while a
    // known androidx type is shown as it is.
    assertTrue(Regex(".*JALDEZO_TYPE=CUSTOM_300_[0-9a-f]{12}").matches(custom.message!!))
    // Reset so the forced failure does not fail later calls.
    CredentialManager.failure = null
  }
}
