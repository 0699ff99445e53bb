/*
 * Stand-in for Credential Manager (a sign-in service whose artifacts the registries here don't
 * serve): only the members that the project calls. It plays the device's account picker: the
 * Google accounts on the device (none at first, added by the host part) and the choice it
 * remembers until clearCredentialState.
 */
package androidx.credentials

import android.content.Context
import android.os.Bundle
import android.util.Base64
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject

abstract class Credential(val type: String, val data: Bundle)

class CustomCredential(type: String, data: Bundle) : Credential(type, data)

abstract class CredentialOption

class GetCredentialRequest(val credentialOptions: List<CredentialOption>) {
  class Builder {
    private val options = mutableListOf<CredentialOption>()

    fun addCredentialOption(option: CredentialOption) = apply { options.add(option) }

    fun build() = GetCredentialRequest(options.toList())
  }
}

class GetCredentialResponse(val credential: Credential)

class ClearCredentialStateRequest

class CredentialManager private constructor() {
  suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
    failure?.let { throw it }
    val option = request.credentialOptions.filterIsInstance<GetSignInWithGoogleOption>().first()
    val account = chosen ?: accounts.firstOrNull() ?: throw NoCredentialException()
    chosen = account
    val claims = JSONObject().put("aud", option.serverClientId).put("nonce", option.nonce).put("email", account)
    val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    val token = listOf(JSONObject().put("alg", "none"), claims)
      .joinToString(".", postfix = ".") { Base64.encodeToString(it.toString().toByteArray(), flags) }
    return GetCredentialResponse(
      CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, Bundle().apply { putString("idToken", token) }),
    )
  }

  suspend fun clearCredentialState(request: ClearCredentialStateRequest) {
    chosen = null
  }

  companion object {
    /** The Google accounts on the device. */
    val accounts = mutableListOf<String>()
    /** The account that the user last picked. */
    @Volatile var chosen: String? = null
    /** When set, every request fails with it, as the provider would. */
    @Volatile var failure: GetCredentialException? = null

    fun create(context: Context) = CredentialManager()
  }
}
