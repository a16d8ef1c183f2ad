/*
 * Uploads one picked image for a person: the image becomes JPEG bytes off the main thread, is sent
 * as a multipart POST, and the person's photo list is then reloaded through reloadAndNotify. The
 * busy and error states belong to the caller's UI, so busy stays set for the whole call and error
 * is cleared first and filled on failure. It must run inside a coroutine.
 */
package app.rentevia.android.whiteboard

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import app.rentevia.android.R
import app.rentevia.android.core.Api
import app.rentevia.android.core.ApiException
import app.rentevia.android.core.Photo
import io.ktor.client.call.body
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Загрузка выбранного фото: сжатие в JPEG, отправка на сервер и перезагрузка списка фото. */
internal class PhotoUploadAction(
    private val ctx: Context,
    private val api: Api,
    private val personId: String,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val uri: Uri,
    private val onMainChanged: (String?) -> Unit,
    private val photos: MutableState<List<Photo>>,
) {
    suspend operator fun invoke() {
        busy.value = true
        error.value = null
        try {
            // toJpeg runs on the IO dispatcher, and a null result means the image could not be
            // converted, so no request is sent.
            val bytes = withContext(Dispatchers.IO) { toJpeg(ctx, uri) }
            if (bytes == null) {
                error.value = ctx.getString(R.string.err_photo_process)
            } else {
                val form = MultiPartFormDataContent(formData {
                    append("file", bytes, Headers.build {
                        append(HttpHeaders.ContentType, "image/jpeg")
                        append(HttpHeaders.ContentDisposition, """filename="photo.jpg"""")
                    })
                })
                // Reading the body as Photo makes a malformed response throw before the list
                // reload.
                api.exec(HttpMethod.Post, "/v1/persons/$personId/photos", form).body<Photo>()
                reloadAndNotify(onMainChanged, api, personId, photos)
            }
        } catch (e: ApiException) {
            // A message from limitErrorText takes priority, and otherwise a generic text with the
            // HTTP status is shown.
            error.value = limitErrorText(ctx, e) ?: ctx.getString(R.string.err_api, e.status)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of appearing as an error.
            throw e
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            // Cleared in finally so busy resets after success, failure and cancellation alike.
            busy.value = false
        }
    }
}
