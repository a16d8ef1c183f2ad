/*
 * Carries one comment as a record kotlinx.serialization can encode and decode.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

/**
 * Decoding accepts a missing authorName, which then becomes null.
 */
@Serializable
data class CrComment(
    val id: String,
    val kind: String,
    val authorName: String? = null,
    val body: String,
    val createdAt: String,
)
