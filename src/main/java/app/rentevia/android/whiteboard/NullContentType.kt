/*
 * Content type function that returns null for every item passed in.
 */
package app.rentevia.android.whiteboard

object NullContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?) = null
}
