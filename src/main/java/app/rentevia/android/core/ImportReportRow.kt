package app.rentevia.android.core

import kotlinx.serialization.Serializable

/**
 * Row in an import report.
 */
@Serializable
data class ImportReportRow(
    val id: String,
    val kind: String,
    val status: String,
    val payload: ImportRowPayload = ImportRowPayload(),
    /** Resolved person id, if any. */
    val resolvedPersonId: String? = null,
)
