/*
 * Issues the same layout PUT to /v1/tree/layout with items and mode unchanged, and errors
 * propagate to the caller.
 */
package app.rentevia.android

import app.rentevia.android.core.Api
import app.rentevia.android.core.LayoutIn
import app.rentevia.android.core.LayoutItem

private suspend fun signedInScreenAutoLayoutPutAlt(
    api: Api,
    items: List<LayoutItem>,
    mode: String
) {
    api.putEmpty("/v1/tree/layout", LayoutIn(items, true, mode))
}
