/*
 * Serializable import summary whose counts default to zero and rows to empty.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

@Serializable data class ImportReport(
    val id: String,
    val persons: Int = 0,
    val rows: List<ImportReportRow> = emptyList(),
    val open: Int = 0,
)
