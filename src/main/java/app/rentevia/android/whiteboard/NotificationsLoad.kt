package app.rentevia.android.whiteboard

import app.rentevia.android.core.Api

private suspend fun notificationsLoad(loading: androidx.compose.runtime.MutableState<Boolean>, api: Api, events: androidx.compose.runtime.MutableState<List<app.rentevia.android.core.EventItem>>, pending: androidx.compose.runtime.MutableState<Int>) {
        // Delegates to loadEvents, passing every argument through unchanged and in order.
        loadEvents(loading, api, events, pending)
      }
