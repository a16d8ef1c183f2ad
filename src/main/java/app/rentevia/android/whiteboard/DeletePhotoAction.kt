/*
 * Deletes one photo on the server when invoked as a no-argument callback, launching the work in
 * the given scope so the caller returns at once. Once the delete returns, reloadAndNotify is given
 * the person id, photo list state and main-change callback; any thrown failure sets the error
 * state to a localized message.
 */
package app.rentevia.android.whiteboard

import android.content.Context
import androidx.compose.runtime.MutableState
import app.rentevia.android.R
import app.rentevia.android.core.Api
import app.rentevia.android.core.Photo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeletePhotoAction(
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
                api.delete("/v1/photos/${photo.id}")
                // Runs only after the delete call returns without throwing.
                reloadAndNotify(onMainChanged, api, personId, photos)
            } catch (_: Throwable) {
                // Any failure, including the reload, shows the generic photo error
                error.value = context.getString(R.string.err_photo_process)
            }
        }
    }
}
