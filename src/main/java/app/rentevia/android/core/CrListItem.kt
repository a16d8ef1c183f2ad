package app.rentevia.android.core

import kotlinx.serialization.Serializable

/** One row in the CR list. */
@Serializable
data class CrListItem(
    val id: String,
    val kind: String,
    val status: String,
    val authorName: String? = null,
    val authorSex: String? = null,
    val targetName: String? = null,
    val expiresAt: String? = null,
    val createdAt: String,
    val needsMyDecision: Boolean = false
)
