package app.rentevia.android.whiteboard

import app.rentevia.android.core.ImportCandidate

/** Maps a list index to the content type of the item at that index. */
private class ImportItemContentType(
    private val contentType: (ImportCandidate) -> Any?,
    private val items: List<ImportCandidate>
) : (Int) -> Any? {
    /**
     * The index must lie within items, or this throws IndexOutOfBoundsException, as for keys.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
