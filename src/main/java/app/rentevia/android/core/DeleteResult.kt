/*
 * Serializable delete outcome; crId and reviewers fall back to null and empty.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

@Serializable data class DeleteResult(
    val outcome: String,
    val crId: String? = null,
    val reviewers: List<String> = emptyList(),
)
