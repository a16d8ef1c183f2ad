/*
 * Describes the JSON that starts a WebAuthn exchange, which kotlinx.serialization decodes into a
 * publicKey block with its challenge and a session string.
 */
package app.rentevia.android.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class WebAuthnBegin(
    @SerialName("publicKey") val publicKey: PubKey,
    val session: String,
) {
    @Serializable
    data class PubKey(
        val challenge: String,
        @SerialName("rpId") val rpId: String? = null,
        val rp: Rp? = null,
        val user: UserInfo? = null,
    ) {
        @Serializable data class Rp(val id: String)
        @Serializable data class UserInfo(val id: String, val name: String? = null)
    }
}
