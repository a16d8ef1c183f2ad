/*
 * Serializable record of three string ids; id and childId are required, while unionId defaults to
 * null.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

@Serializable
data class Filiation(
    val id: String,
    val childId: String,
    val unionId: String? = null,
)
