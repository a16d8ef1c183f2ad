/*
 * Marks one photo as the main photo on the server when invoked as a no-argument callback,
 * launching the work in the given scope. The PATCH response is read as a Photo and discarded, then
 * reloadAndNotify gets the person id, photo list state and main-change callback.
 */
package app.rentevia.android.whiteboard

import android.content.Context
import androidx.compose.runtime.MutableState
import app.rentevia.android.R
import app.rentevia.android.core.Api
import app.rentevia.android.core.Photo
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SetMainPhotoAction(
    val scope: CoroutineScope,
    val api: Api,
    val photo: Photo,
    val onMainChanged: (String?) -> Unit,
    val personId: String,
    val photos: MutableState<List<Photo>>,
    val context: Context,
    val error: MutableState<String?>
) : () -> Unit {

    override fun invoke() {
        scope.launch {
            try {
                // Reading the body as a Photo sends a response that cannot be read that way to the
                // error branch.
                api.exec(HttpMethod.Patch, "/v1/photos/${photo.id}/main").body<Photo>()
                reloadAndNotify(onMainChanged, api, personId, photos)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                // Any failure, including the reload, shows the generic photo error
                error.value = context.getString(R.string.err_photo_process)
            }
        }
    }
}
