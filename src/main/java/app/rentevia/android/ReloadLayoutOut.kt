/*
 * Returns LayoutNative.layout's JSON response for the request JSON unchanged.
 */
package app.rentevia.android

import app.rentevia.android.whiteboard.LayoutNative

internal fun reloadLayoutOut(json: String): String = LayoutNative.layout(json)
