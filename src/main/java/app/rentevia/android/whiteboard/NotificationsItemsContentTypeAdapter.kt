/*
 * Turns an item-based contentType function into an index-based one by passing items[i] to it.
 */
package app.rentevia.android.whiteboard

private class NotificationsItemsContentTypeAdapter(
                  private val contentType: (Any?) -> Any?,
                  private val items: List<Any?>
                ) : (Int) -> Any? {
                  override fun invoke(i: Int): Any? = contentType.invoke(items[i])
                }
