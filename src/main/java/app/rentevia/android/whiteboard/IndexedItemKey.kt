/*
 * Adapts a per-item key function to lookup by list index.
 */
package app.rentevia.android.whiteboard

class IndexedItemKey(
    val key: (Any) -> Any,
    val items: List<Any>
) : (Int) -> Any {

    override fun invoke(index: Int) = key(items[index])
}
