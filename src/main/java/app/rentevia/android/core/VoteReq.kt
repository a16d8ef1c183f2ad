/*
 * Serializable vote request body carrying one required string value.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

@Serializable
data class VoteReq(val value: String)
