/*
 * Request body that kotlinx.serialization encodes, carrying only one person id.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

@Serializable
data class SetMeReq(
    val personId: String
)
