/*
 * Sends the layout items and mode through Api.saveLayout, wrapped by HostManager.withFallback, and
 * discards the result.
 */
package app.rentevia.android

import app.rentevia.android.core.Api
import app.rentevia.android.core.HostManager
import app.rentevia.android.core.LayoutItem

/**
 * Авто-раскладка через [app.rentevia.android.core.HostManager.withFallback] поверх
 * [Api.saveLayout]. Best-effort: любая ошибка проглатывается.
 */
suspend fun runAutoLayout(
    manager: HostManager,
    api: Api,
    items: List<LayoutItem>,
    mode: String,
) {
    // runCatching also swallows exceptions thrown by withFallback itself.
    runCatching { manager.withFallback { api.saveLayout(items, mode) } }
}
