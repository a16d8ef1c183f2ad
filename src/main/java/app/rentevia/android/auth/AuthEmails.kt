package app.rentevia.android.auth

import app.rentevia.android.R
import app.rentevia.android.core.Api
import app.rentevia.android.core.ApiException
import app.rentevia.android.core.OkResp
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Email-flow helpers for auth screens: password reset, email change and
 * mapping of their API errors to string resources.
 */
object AuthEmails {
    /** Collapse the in-app language to a two-letter code the API templates use. */
    fun lang(uiLanguage: String): String =
        if (uiLanguage.startsWith("ru")) "ru" else "en"

    /**
     * Request a password-reset link. Sends the trimmed account [email] plus its
     * language.
     */
    suspend fun reset(api: Api, email: String, lang: String) {
        api.exec(HttpMethod.Post, "/v1/auth/email/reset", ResetReq(email.trim(), lang)).body<OkResp>()
    }

    /**
     * Start an email change. The caller is proven by [password]; [newEmail] is
     * sent trimmed. Failures surface as [ApiException]; see [errorRes].
     */
    suspend fun change(api: Api, password: String, newEmail: String, lang: String) {
        api.exec(
            HttpMethod.Post, "/v1/auth/email/change",
            ChangeReq(password, newEmail.trim(), lang),
        ).body<OkResp>()
    }

    // --- typed error mapping ---
    /**
     * Message resource for a failed email call, or null to fall back to a
     * generic one. Maps the API's `detail` error tokens and the 429 throttle.
     */
    fun errorRes(e: Throwable): Int? {
        val code = (e as? ApiException)?.let {
            // Any other Throwable leaves code null and fails the 429 check too, so the result is
            // null.
            runCatching {
                Json.parseToJsonElement(it.bodyText).jsonObject["detail"]?.jsonPrimitive?.content
            }.getOrNull()
        }
        // Detail tokens are checked before the status, so a 429 whose body carries a known token
        // gets that token's message.
        return when {
            code == "invalid_credentials" -> R.string.err_wrong_current_password
            code == "email_exists" -> R.string.err_email_in_use
            // Both tokens share the invalid-email message.
            code == "bad_email" || code == "same_email" -> R.string.err_invalid_email
            e is ApiException && e.status == 429 -> R.string.err_too_many
            else -> null
        }
    }

    @Serializable
    data class ResetReq(val email: String, val lang: String)

    /**
     * The new address goes out under the key "new_email".
     */
    @Serializable
    data class ChangeReq(
        val password: String,
        @SerialName("new_email") val newEmail: String,
        val lang: String,
    )
}
