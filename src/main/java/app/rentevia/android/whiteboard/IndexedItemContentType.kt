/*
 * Adapts a per-item content type function to lookup by list index.
 */
package app.rentevia.android.whiteboard

class IndexedItemContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any>
) : (Int) -> Any? {

    override fun invoke(index: Int) = contentType(items[index])
}
