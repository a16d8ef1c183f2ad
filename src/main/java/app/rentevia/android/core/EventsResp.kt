/*
 * Serializable holder of event items and counts; absent fields decode to an empty list, zero or
 * null.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

@Serializable
data class EventsResp(
    val events: List<EventItem> = emptyList(),
    val unreadCount: Int = 0,
    val pendingDecisions: Int? = null,
)
