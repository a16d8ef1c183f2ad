package app.rentevia.android.core

import kotlinx.serialization.Serializable

/**
 * A reviewer on a change.
 *
 * `vote` is a string, or `null` when absent.
 */
@Serializable
data class CrReviewer(
    val userId: String,
    val name: String? = null,
    val vote: String? = null,
)
