package app.rentevia.android.auth

import android.content.Context

import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential

/**
 * Thin wrapper around <b>Android's Credential Manager</b>, scoped
 * specifically to WebAuthn passkeys.
 *
 * The class holds a single {@link CredentialManager} instance for
 * its lifetime so it is reused across calls.
 */
class PasskeyManager(context: Context) {
  /**
   * Created once per instance, so every authenticate and register call shares this manager.
   */
  private val cm = CredentialManager.create(context)

  /**
   * Opens the OS passkey picker and resolves to the assertion JSON
   * that the SDK produces. Throws if the user cancels or the
   * platform refuses.
   *
   * @param requestJson The WebAuthn
   *   {@code PublicKeyCredentialRequestOptions} JSON.
   * @param activity The context used to show the system picker.
   */
  suspend fun authenticate(activity: Context, requestJson: String): String {
    val option = GetPublicKeyCredentialOption(
      requestJson = requestJson,
    )
    val req = GetCredentialRequest(
      credentialOptions         = listOf(option),
    )
    // Suspends while the system picker is shown; a cancel or platform refusal reaches the caller
    // as an exception.
    val result = cm.getCredential(activity, req)
    // Only a passkey was requested, so the credential is cast
    // to `PublicKeyCredential`.
    val credential = result.credential as PublicKeyCredential
    return credential.authenticationResponseJson
  }

  /**
   * Registration counterpart to [authenticate]. Opens the OS
   * passkey <em>create</em> picker and resolves to the JSON
   * attestation that the SDK produces. Throws if the user cancels
   * or if the platform refuses.
   *
   * @param requestJson The WebAuthn
   *   {@code PublicKeyCredentialCreationOptions} JSON.
   * @param activity The context used to show the system picker.
   */
  suspend fun register(activity: Context, requestJson: String): String {
    val request = CreatePublicKeyCredentialRequest(
      requestJson                  = requestJson,
    )
    // Suspends while the create picker is shown; a cancel or refusal is thrown from here.
    val response = cm.createCredential(activity, request)
    // A public-key creation request was made, so the cast is expected to hold; any other response
    // type throws ClassCastException.
    return (response as CreatePublicKeyCredentialResponse).registrationResponseJson
  }
}
