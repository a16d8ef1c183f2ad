/*
 * kotlinx.serialization data class wrapping a list of code strings, which may be empty.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

@Serializable
data class BackupCodes(val codes: List<String>)
