package app.rentevia.android.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A change request with its reviewers + comments. */
@Serializable
data class CrDetail(
    val id: String,
    val kind: String,
    val status: String,
    val createdAt: String,
    val expiresAt: String? = null,
    val authorName: String? = null,
    val authorSex: String? = null,
    val target: Person? = null,
    val patch: Map<String, JsonElement>? = null,
    val before: Map<String, JsonElement>? = null,
    val summary: String? = null,
    val reviewers: List<CrReviewer> = emptyList(),
    val comments: List<CrComment> = emptyList(),
    val myVote: String? = null,
    val canVote: Boolean = false,
    val canWithdraw: Boolean = false,
)
