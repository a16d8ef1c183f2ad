package app.rentevia.android.core

import kotlinx.serialization.Serializable

/** Request that finishes a passkey registration for the given session. */
@Serializable
data class RegisterFinishReq(val session: String, val credential: PasskeyRegistration, val name: String? = null)
