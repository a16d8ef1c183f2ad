package app.rentevia.android.whiteboard

import app.rentevia.android.core.ImportReportRow

// Maps a list index to the key of the row at that index.
class ImportReportKeyOf(
    private val key: (ImportReportRow) -> Any,
    private val items: List<ImportReportRow>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException; items is read on each call.
     */
    override fun invoke(i: Int) = key(items[i])
}
