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

    /** POSTs [fields] as JSON to the identity part; a 4xx answer's "error" becomes the exception's code. */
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
                throw FirebaseAuthException(answer?.text("error") ?: "ERROR_INTERNAL_ERROR", "HTTP $code: $text")
            }
            return answer
        } catch (e: IOException) {
            throw network(e.toString())
        } finally {
            conn.disconnect()
        }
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
