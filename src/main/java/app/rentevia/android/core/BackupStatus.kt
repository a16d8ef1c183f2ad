/*
 * Serializable immutable value pairing a generated flag with remaining and total counts.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

@Serializable data class BackupStatus(val generated: Boolean, val remaining: Int, val total: Int)
