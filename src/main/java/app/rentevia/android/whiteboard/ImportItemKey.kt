package app.rentevia.android.whiteboard

import app.rentevia.android.core.ImportCandidate

/** Maps a list index to the key of the item at that index. */
private class ImportItemKey(
    private val key: (ImportCandidate) -> Any,
    private val items: List<ImportCandidate>
) : (Int) -> Any {
    /**
     * The index must lie within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
