/*
 * Turns an item-to-key function into an index-to-key function by applying key to items[i].
 */
package app.rentevia.android.whiteboard

private class NotificationsItemsKeyAdapter(
                  private val key: (Any?) -> Any?,
                  private val items: List<Any?>
                ) : (Int) -> Any? {
                  override fun invoke(i: Int): Any? = key.invoke(items[i])
                }
