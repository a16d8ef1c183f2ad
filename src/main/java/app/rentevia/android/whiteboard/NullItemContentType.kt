package app.rentevia.android.whiteboard

import app.rentevia.android.core.ImportCandidate

// Default content type for list items: none.
private object NullItemContentType : (ImportCandidate) -> Nothing? {
    /**
     * Returns null for every candidate, so all rows share one content type.
     */
    override fun invoke(c: ImportCandidate): Nothing? = null
}
