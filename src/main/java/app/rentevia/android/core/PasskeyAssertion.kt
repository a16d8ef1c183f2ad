package app.rentevia.android.core

import kotlinx.serialization.Serializable

/**
 * Passkey assertion in the `PublicKeyCredential` JSON shape; `type` defaults
 * to "public-key" and is only written when it differs (or defaults are encoded).
 */
@Serializable
data class PasskeyAssertion(
    val id: String,
    val rawId: String,
    val type: String = "public-key",
    val response: R,
) {
    /**
     * The assertion's `response` object; `userHandle` is optional.
     */
    @Serializable
    data class R(
        val clientDataJSON: String,
        val authenticatorData: String,
        val signature: String,
        val userHandle: String? = null,
    )
}
