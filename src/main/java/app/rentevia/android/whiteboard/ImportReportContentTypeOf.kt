package app.rentevia.android.whiteboard

import app.rentevia.android.core.ImportReportRow

// Maps a list index to the content type of the row at that index.
class ImportReportContentTypeOf(
    private val contentType: (ImportReportRow) -> Any?,
    private val items: List<ImportReportRow>,
) : (Int) -> Any? {
    /**
     * Null results are allowed, as ImportReportNoContentType returns; a bad index throws.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
