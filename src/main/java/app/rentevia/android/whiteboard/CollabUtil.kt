/*
 * Turns raw values into display text. ISO instants become relative times, JSON values are rendered
 * recursively, and CR field keys and status codes are mapped to localized strings. Unknown keys
 * and statuses pass through unchanged. Unparseable times give an empty string, and null or empty
 * JSON gives an em dash.
 */
package app.rentevia.android.whiteboard

import android.content.Context
import android.text.format.DateUtils
import app.rentevia.android.R
import java.time.Instant
import kotlin.math.floor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/** Compact relative time; empty if the ISO string can't be parsed. */
fun relTime(iso: String): String = try {
    // Measured against the current clock with one-minute minimum resolution; any parse failure
    // yields the empty string.
    DateUtils.getRelativeTimeSpanString(Instant.parse(iso).toEpochMilli(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
} catch (_: Exception) { "" }

/** Human-readable string for a json value. */
fun jsonDisplay(ctx: Context, e: JsonElement?): String = when (e) {
    // Booleans are tried before numbers, and whole numbers drop their fraction, so 3.0 shows as 3
    // while 2.5 stays 2.5. Arrays skip dash entries and show a dash only if nothing remains.
    null, is JsonNull -> "—"
    is JsonPrimitive -> if (e.isString) e.content.ifEmpty { "—" }
        else e.booleanOrNull?.let { if (it) ctx.getString(R.string.bool_yes) else ctx.getString(R.string.bool_no) }
            ?: e.doubleOrNull?.let { d -> if (d == floor(d)) d.toLong().toString() else d.toString() }
            ?: e.content.ifEmpty { "—" }
    is JsonArray -> e.map { jsonDisplay(ctx, it) }.filterNot { it == "—" }.joinToString(", ").ifEmpty { "—" }
    is JsonObject -> {
        // prefer "display" if present, otherwise compact key: value
        val disp = e["display"]?.let { jsonDisplay(ctx, it) }
        // Without display, entries render recursively, so {"a":1,"b":null} reads "a: 1, b: —"; an
        // empty object gives an empty string.
        disp ?: e.entries.joinToString(", ") { (k, v) -> "$k: ${jsonDisplay(ctx, v)}" }
    }
}

/** Human-readable label for a field_changes key in a CR detail. */
fun crFieldLabel(ctx: Context, key: String): String = when (key) {
    "given_name" -> ctx.getString(R.string.field_given_name)
    "patronymic" -> ctx.getString(R.string.field_patronymic)
    "surnames" -> ctx.getString(R.string.cr_field_surnames)
    "show_patronymic" -> ctx.getString(R.string.field_show_patronymic)
    "sex" -> ctx.getString(R.string.field_sex)
    "is_alive" -> ctx.getString(R.string.field_alive)
    "birth" -> ctx.getString(R.string.cr_field_birth)
    "death" -> ctx.getString(R.string.cr_field_death)
    "external_links" -> ctx.getString(R.string.cr_field_links)
    "notes" -> ctx.getString(R.string.cr_field_notes)
    else -> key  // unknown keys are shown as they are
}

/** Localized CR status. */
fun crStatusText(ctx: Context, s: String): String = when (s) {
    "pending" -> ctx.getString(R.string.status_pending)
    "merged" -> ctx.getString(R.string.status_merged)
    "rejected" -> ctx.getString(R.string.status_rejected)
    "withdrawn" -> ctx.getString(R.string.status_withdrawn)
    "expired" -> ctx.getString(R.string.status_expired)
    else -> s
}
