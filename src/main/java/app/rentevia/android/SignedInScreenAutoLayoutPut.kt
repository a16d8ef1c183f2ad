/*
 * Sends the layout items and mode as a PUT to /v1/tree/layout, and any exception propagates to the
 * caller.
 */
package app.rentevia.android

import app.rentevia.android.core.Api
import app.rentevia.android.core.LayoutIn
import app.rentevia.android.core.LayoutItem

private suspend fun signedInScreenAutoLayoutPut(
    api: Api,
    items: List<LayoutItem>,
    mode: String
) {
    api.putEmpty("/v1/tree/layout", LayoutIn(items, true, mode))
}
