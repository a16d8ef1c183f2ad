package app.rentevia.android.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One recorded change to a card: which proposal (`crId`) it came from, who
 * made it and when, the changed `fields`, and their values `before` and
 * `after` the change.
 */
@Serializable
data class CardChange(
    val crId: String,
    val authorName: String? = null,
    val authorSex: String? = null,
    val at: String,
    val fields: List<String> = emptyList(),
    val before: Map<String, JsonElement> = emptyMap(),
    val after: Map<String, JsonElement> = emptyMap(),
)
