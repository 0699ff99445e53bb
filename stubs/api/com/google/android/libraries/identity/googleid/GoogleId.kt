/* Stand-in for Google ID (part of the sign-in service): the option and credential the project uses. */
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.CredentialOption

class GetSignInWithGoogleOption(val serverClientId: String, val nonce: String?) : CredentialOption() {
  class Builder(private val serverClientId: String) {
    private var nonce: String? = null

    fun setNonce(nonce: String) = apply { this.nonce = nonce }

    fun build() = GetSignInWithGoogleOption(serverClientId, nonce)
  }
}

class GoogleIdTokenCredential(val idToken: String) {
  companion object {
    const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"

    fun createFrom(data: Bundle) = GoogleIdTokenCredential(data.getString("idToken")!!)
  }
}
