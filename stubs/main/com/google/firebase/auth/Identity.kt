// Stands in for the network part of Firebase Authentication (firebase-auth's calls to Google's sign-in
// servers): it asks the stub server's identity part instead, whose base URL is the system property
// `rentevia.identity.url`. Unset or unreachable -> ERROR_NETWORK_REQUEST_FAILED.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

internal object Identity {

    /** POSTs [fields] as JSON to the identity part; a 4xx answer's "error" is the code of the exception thrown. */
    fun post(path: String, vararg fields: Pair<String, Any?>, idToken: String? = null): JsonObject {
        val base = System.getProperty("rentevia.identity.url") ?: throw network("no identity URL")
        val body = JsonObject(fields.associate { (k, v) -> k to if (v is Boolean) JsonPrimitive(v) else JsonPrimitive(v as String?) })
        val conn = try {
            URL(base + path).openConnection() as HttpURLConnection
        } catch (e: IOException) {
            throw network(e.toString())
        }
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 6_000
            conn.readTimeout = 12_000
            conn.setRequestProperty("Content-Type", "application/json")
            idToken?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            val text = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }
            val answer = runCatching { Json.parseToJsonElement(text!!).jsonObject }.getOrNull()
            if (code >= 400 || answer == null) {
                throw authError(answer?.text("error") ?: "ERROR_INTERNAL_ERROR")
            }
            return answer
        } catch (e: IOException) {
            throw network(e.toString())
        } finally {
            conn.disconnect()
        }
    }

    /** What Firebase throws for [code]: the exception type for it, with a sentence that says what went wrong. */
    private fun authError(code: String): FirebaseAuthException = when (code) {
        "ERROR_INVALID_CUSTOM_TOKEN" -> FirebaseAuthInvalidCredentialsException(code, "The sign-in token is not valid: it is wrong, expired or already used.")
        "ERROR_INVALID_CREDENTIAL" -> FirebaseAuthInvalidCredentialsException(code, "The sign-in details are wrong or have expired.")
        "ERROR_WRONG_PASSWORD" -> FirebaseAuthInvalidCredentialsException(code, "The password is wrong.")
        "ERROR_INVALID_EMAIL" -> FirebaseAuthInvalidCredentialsException(code, "The email address is not valid.")
        "ERROR_INVALID_VERIFICATION_CODE" -> FirebaseAuthInvalidCredentialsException(code, "The verification code is wrong.")
        "ERROR_USER_NOT_FOUND" -> FirebaseAuthInvalidUserException(code, "There is no account with this email address.")
        "ERROR_WEAK_PASSWORD" -> FirebaseAuthWeakPasswordException(code, "The password is too weak.")
        "ERROR_TOO_MANY_REQUESTS" -> FirebaseAuthException(code, "Too many attempts. Try again later.")
        else -> FirebaseAuthException(code, "The sign-in server could not complete the request.")
    }

    private fun network(why: String) = FirebaseAuthException("ERROR_NETWORK_REQUEST_FAILED", why)
}

/** Runs [work] on its own thread, as Firebase keeps network calls off the main thread, and returns its Task. */
internal fun <T> identityTask(work: () -> T): Task<T> {
    val source = TaskCompletionSource<T>()
    thread(name = "firebase-auth-standin", isDaemon = true) {
        try {
            source.setResult(work())
        } catch (e: Exception) {
            source.setException(e)
        }
    }
    return source.task
}

internal fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/** The second factors of a session's "mfa" or a pending sign-in's "hints". */
internal fun factors(list: JsonElement?): List<MultiFactorInfo> =
    (list as? JsonArray)?.map {
        val f = it.jsonObject
        MultiFactorInfo(f.text("uid")!!, f.text("factor_id") ?: "totp", f.text("display_name"))
    } ?: emptyList()
