/*
 * Marks events as read on the server, then reloads the tree and the event list, in that order.
 */
package app.rentevia.android.whiteboard

import app.rentevia.android.core.Api

internal suspend fun notificationsReloadAndLoad(reloadTree: suspend () -> Unit, api: Api, loading: androidx.compose.runtime.MutableState<Boolean>, events: androidx.compose.runtime.MutableState<List<app.rentevia.android.core.EventItem>>, pending: androidx.compose.runtime.MutableState<Int>) {
            // A failed read call is caught here, so the reloads still run.
            runCatching { api.postEmpty("/v1/events/read") }
            reloadTree()
            loadEvents(loading, api, events, pending)
          }
