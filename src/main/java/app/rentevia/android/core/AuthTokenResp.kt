/*
 * kotlinx.serialization data class holding a single token string in the field named token.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

@Serializable
data class AuthTokenResp(val token: String)
