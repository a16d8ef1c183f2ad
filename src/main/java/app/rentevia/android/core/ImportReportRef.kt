package app.rentevia.android.core

import kotlinx.serialization.Serializable

/** Short reference to an import report. */
@Serializable
data class ImportReportRef(
    val id: String = "",
    val rows: Int = 0,
    val open: Int = 0,
)
