/*
 * Serializable union record linking two partner ids; type is null when absent.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

@Serializable
data class Union(
    val id: String,
    val partnerAId: String,
    val partnerBId: String,
    val type: String? = null
)
