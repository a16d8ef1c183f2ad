/*
 * Describes one event entry that kotlinx.serialization can encode and decode.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null may be missing from the input, but id, kind, createdAt, unread and
 * mine have no default, so decoding fails without them.
 */
@Serializable
data class EventItem(
    val id: String,
    val kind: String,
    val actorName: String? = null,
    val actorSex: String? = null,
    val targetName: String? = null,
    val crId: String? = null,
    val crKind: String? = null,
    val createdAt: String,
    val unread: Boolean,
    val mine: Boolean,
    val needsDecision: Boolean? = null,
    val reportId: String? = null,
    val reportRows: Int? = null,
    val reportOpen: Int? = null,
    val importPersons: Int? = null,
)
