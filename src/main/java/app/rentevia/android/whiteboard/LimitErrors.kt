package app.rentevia.android.whiteboard

import android.content.Context

import app.rentevia.android.R
import app.rentevia.android.core.ApiException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Traduction d'un rejet de garde serveur : détail stable -> message adapté à la
// situation, jamais le code brut. null pour un détail inconnu.
internal fun limitErrorText(ctx: Context, e: ApiException): String? {
  // A body that isn't JSON, isn't an object, or lacks a primitive detail yields null instead of
  // throwing.
  val detail = runCatching {
    Json.parseToJsonElement(e.bodyText).jsonObject["detail"]?.jsonPrimitive?.content
  }.getOrNull()
  // Matching is on exact strings; any other value, including null, falls to else.
  return when (detail) {
    "rate_limited" -> ctx.getString(R.string.limit_rate_limited)
    "too_many_persons" -> ctx.getString(R.string.limit_too_many_persons)
    "empty_file" -> ctx.getString(R.string.import_err_empty_file)
    "storage_quota_exceeded" -> ctx.getString(R.string.limit_storage_full)
    "too_many_photos" -> ctx.getString(R.string.limit_too_many_photos)
    "too_many_spaces" -> ctx.getString(R.string.limit_too_many_spaces)
    "unsupported_type" -> ctx.getString(R.string.limit_bad_image_type)
    "file_too_large" -> ctx.getString(R.string.limit_file_too_large)
    else -> null
  }
}

// Message for a failed change-request call: a known guard text, else the HTTP status, else the
// network text; null for any other failure, so the caller's own fallback shows.
internal fun crErrorMessage(ctx: Context, e: Throwable): String? = when (e) {
  is ApiException -> limitErrorText(ctx, e) ?: ctx.getString(R.string.err_api, e.status)
  is java.io.IOException -> ctx.getString(R.string.err_network)
  else -> null
}
