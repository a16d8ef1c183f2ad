package app.rentevia.android.core

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.OutgoingContent
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy

/// HTTP client for the backend (Ktor + OkHttp). Adds Bearer + X-Space-Id + ContentType JSON.
class Api(
    private val json: Json = defaultJson,
    /// Prefix for every request path.
    var baseUrl: String = "https://backend.example/api",
    /// Sent as the X-Space-Id header when set.
    var spaceId: String? = null,
    /// Source of the Bearer token; no Authorization header when null.
    var tokenProvider: (suspend () -> String?)? = null,
) {
    /// Called when a request throws; returning true retries the request once, otherwise the
    /// error is rethrown.
    var onNetworkError: (suspend (Throwable) -> Boolean)? = null

    private val client = HttpClient(OkHttp) {
        // No automatic throw on 4xx: we read the code ourselves in [exec] and raise ApiException.
        expectSuccess = false
        install(ContentNegotiation) { json(json) }
        install(ContentEncoding) { gzip() }
        install(HttpTimeout) {
            // Each attempt gets its own 12 s cap, so a retried call can take about 24 s in total.
            requestTimeoutMillis = 12_000
            connectTimeoutMillis = 6_000
            socketTimeoutMillis = 12_000
        }
    }

    suspend inline fun <reified T> get(path: String): T =
        exec(HttpMethod.Get, path).body()

    suspend inline fun <reified T> post(path: String, body: Any? = null): T =
        exec(HttpMethod.Post, path, body).body()

    suspend inline fun <reified T> patch(path: String, body: Any? = null): T =
        exec(HttpMethod.Patch, path, body).body()

    /// Sends the X-If-Updated-At header with [ifUpdated].
    suspend inline fun <reified T> patch(path: String, body: Any?, ifUpdated: String?): T =
        exec(HttpMethod.Patch, path, body, ifUpdated).body()

    suspend inline fun <reified T> patchNoBody(path: String): T =
        exec(HttpMethod.Patch, path).body()

    /**
     * The response body is ignored, but a non-2xx status still throws ApiException.
     */
    suspend fun delete(path: String) {
        exec(HttpMethod.Delete, path)
    }

    /// Sends the X-If-Updated-At header with [ifUpdated] when given.
    suspend inline fun <reified T> deleteResult(path: String, ifUpdated: String? = null): T =
        exec(HttpMethod.Delete, path, null, ifUpdated).body()

    /// POST without response body.
    suspend fun postEmpty(path: String) {
        exec(HttpMethod.Post, path)
    }

    /// PUT without response body.
    suspend fun putEmpty(path: String, body: Any?) {
        exec(HttpMethod.Put, path, body)
    }

    /// Saves the laid-out positions of [items] in format [mode] (shared layout).
    suspend fun saveLayout(items: List<LayoutItem>, mode: String) =
        putEmpty("/v1/tree/layout", LayoutIn(items, true, mode))

    /// Uploads [data] as the multipart part "file".
    suspend inline fun <reified T> uploadFile(
        path: String,
        data: ByteArray,
        filename: String,
        contentType: String,
    ): T {
        val body = MultiPartFormDataContent(
            formData {
                append("file", data, Headers.build {
                    append(HttpHeaders.ContentType, contentType)
                    append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
                })
            },
        )
        return exec(HttpMethod.Post, path, body).body()
    }

    /// Votes [value] ("up"/"down") on a change request; the reply is the updated detail.
    suspend fun voteCr(crId: String, value: String): CrDetail =
        post("/v1/change-requests/$crId/vote", VoteReq(value))

    /// Adds a comment to a change request; the reply is the updated detail.
    suspend fun addCrComment(crId: String, body: String): CrDetail =
        post("/v1/change-requests/$crId/comment", CommentReq(body))

    /// Withdraws the caller's own change request (no detail in the reply).
    suspend fun withdrawMyCr(crId: String) = postEmpty("/v1/change-requests/$crId/withdraw")

    /// Amends the caller's own update request with [payload], JSON text sent as is.
    suspend fun patchMyCr(crId: String, payload: String): CrDetail =
        patch("/v1/change-requests/$crId", payload)

    /// Deletes a person, or opens a change request when others must agree (see DeleteResult).
    suspend fun deletePerson(personId: String, ifUpdated: String? = null): DeleteResult =
        deleteResult("/v1/persons/$personId", ifUpdated)

    /// Issues a new invite for the person; the old one stops working.
    suspend fun resetInvite(personId: String) = postEmpty("/v1/persons/$personId/invite-reset")

    /// Mints an invite for the person and returns its URL.
    suspend fun personShareLink(personId: String): String =
        post<InviteResp>("/v1/invites", InviteReq(personId)).url

    /// Uploads a JPEG as a new photo of the person.
    suspend fun uploadPhoto(personId: String, jpeg: ByteArray): Photo =
        uploadFile("/v1/persons/$personId/photos", jpeg, "photo.jpg", "image/jpeg")

    /// Makes the photo the person's main one.
    suspend fun setMainPhoto(personId: String, photoId: String) {
        exec(HttpMethod.Patch, "/v1/photos/$photoId/main")
    }

    /// Deletes one photo of the person.
    suspend fun deletePhoto(personId: String, photoId: String) = delete("/v1/photos/$photoId")

    // MARK: - Internal (single request point)

    @PublishedApi
    internal suspend fun exec(
        method: HttpMethod,
        path: String,
        body: Any? = null,
        ifUpdated: String? = null,
    ): HttpResponse {
        // The token is read once, before the first attempt, so a retry reuses it. spaceId and
        // baseUrl are read again for each send.
        val token = tokenProvider?.invoke()
        // Only transport failures, such as timeouts, reach this catch. A non-2xx status is
        // returned as a response, so ApiException never goes through onNetworkError.
        val resp = try {
            execSend(path, method, token, ifUpdated, body)
        } catch (e: Exception) {
            // onNetworkError decides whether to retry once; without it the error propagates.
            val onErr = onNetworkError ?: throw e
            if (onErr(e)) {
                // A failure on the retry is not caught again, so at most two sends happen per
                // call.
                execSend(path, method, token, ifUpdated, body)
            } else {
                throw e
            }
        }
        // The body is read as text only on failure, so the ApiException message carries what the
        // server sent.
        if (resp.status.isSuccess()) return resp
        throw ApiException(resp.status.value, resp.bodyAsText())
    }

    private suspend fun execSend(
        path: String,
        method: HttpMethod,
        token: String?,
        ifUpdated: String?,
        body: Any?,
    ): HttpResponse = client.request {
        url("$baseUrl$path")
        this.method = method
        token?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        spaceId?.let { header("X-Space-Id", it) }
        ifUpdated?.let { header("X-If-Updated-At", it) }
        // A null body sends neither a body nor a Content-Type header.
        if (body != null) {
            // This check must come before the JSON branch, so that multipart content is not given
            // a JSON Content-Type.
            if (body is OutgoingContent) {
                // multipart uploadFile sent as is (ktor sets the boundary/content-type itself).
                setBody(body)
            } else {
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        }
    }
}

@OptIn(ExperimentalSerializationApi::class)
val defaultJson: Json = Json {
    // Property names map to snake_case keys; unknown response keys are ignored.
    namingStrategy = JsonNamingStrategy.SnakeCase
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}
