package app.rentevia.android.core

import kotlinx.serialization.Serializable

// Wire JSON shape of a passkey registration response. Only these fields are
// modeled; anything else the platform authenticator returns is not sent.
@Serializable
data class PasskeyRegistration(
    val id: String,
    val rawId: String,
    val type: String = "public-key",
    val response: R,
) {
    /**
     * Serialized as the nested "response" object; both fields lack defaults, so decoding requires
     * them.
     */
    @Serializable
    data class R(
        val clientDataJSON: String,
        val attestationObject: String,
    )
}
