/*
 * A content-type function that returns null for every item it gets.
 */
package app.rentevia.android.whiteboard

private object NotificationsItemsNullContentType : (Any) -> Any? {
                  override fun invoke(item: Any): Any? = null
                }
