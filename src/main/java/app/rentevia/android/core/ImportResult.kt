/*
 * Serializable summary of an import: entity and warning counts, candidate list, and a report
 * reference.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys and ImportResult() means zero
 * counts.
 */
@Serializable
data class ImportResult(
    val persons: Int = 0,
    val unions: Int = 0,
    val filiations: Int = 0,
    val warnings: Int = 0,
    val candidates: List<ImportCandidate> = emptyList(),
    val report: ImportReportRef = ImportReportRef(),
)
