/*
 * Sends the layout items and mode as a PUT to /v1/tree/layout, wrapped in host.withFallback.
 */
package app.rentevia.android

import app.rentevia.android.core.Api
import app.rentevia.android.core.HostManager
import app.rentevia.android.core.LayoutIn
import app.rentevia.android.core.LayoutItem

private suspend fun signedInScreenAutoLayoutHost(
    host: HostManager,
    api: Api,
    items: List<LayoutItem>,
    mode: String
) {
    // Any exception is captured and dropped, so it never reaches the caller.
    runCatching {
        host.withFallback { api.putEmpty("/v1/tree/layout", LayoutIn(items, true, mode)) }
    }
}
