package app.rentevia.android.whiteboard

// Default content type for report rows: none.
object ImportReportNoContentType : (Any?) -> Nothing? {
    /**
     * Every item maps to null, so no row gets its own content type.
     */
    override fun invoke(item: Any?) = null
}
