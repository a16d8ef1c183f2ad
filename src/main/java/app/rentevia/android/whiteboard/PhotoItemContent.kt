/*
 * Renders one gallery row by index: it looks up the photo, builds set-main and delete actions that
 * share the gallery's photo list and error state, and hands both to Thumb.
 */
package app.rentevia.android.whiteboard

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.rentevia.android.core.Api
import app.rentevia.android.core.Photo
import kotlinx.coroutines.CoroutineScope

/** Элемент галереи: миниатюра фото с двумя действиями, пересоздаваемыми при смене захваченных значений. */
internal class PhotoItemContent(
    private val items: List<Photo>,
    private val coroutineScope: CoroutineScope,
    private val api: Api,
    private val personId: String,
    private val onMainChanged: (String?) -> Unit,
    private val ctx: Context,
    private val photos: MutableState<List<Photo>>,
    private val error: MutableState<String?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Called by a lazy list for each row, and index must lie within items or the lookup throws.
     */
    @Composable override fun invoke(scope: LazyItemScope, index: Int) {
        val photo = items[index]
        // remember keeps the action across recompositions and builds a new one only when a listed
        // key changes, such as a different photo arriving at this index.
        val onSetMain = remember(coroutineScope, api, photo, personId, onMainChanged, ctx) {
            SetMainPhotoAction(coroutineScope, api, photo, onMainChanged, personId, photos, ctx, error)
        }
        val onDelete = remember(coroutineScope, api, photo, personId, onMainChanged, ctx) {
            DeletePhotoAction(coroutineScope, api, photo, onMainChanged, personId, photos, ctx, error)
        }
        Thumb(photo, onSetMain, onDelete)
    }
}
