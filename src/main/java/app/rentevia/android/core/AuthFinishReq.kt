/*
 * kotlinx.serialization data class pairing a session string with a passkey assertion credential.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

@Serializable
data class AuthFinishReq(val session: String, val credential: PasskeyAssertion)
