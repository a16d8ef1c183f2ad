/*
 * Reloads a change request into screen state by delegating to loadCrDetail with the same api, id
 * and state holders.
 */
package app.rentevia.android.whiteboard

import androidx.compose.runtime.MutableState
import app.rentevia.android.core.Api
import app.rentevia.android.core.CrDetail

/** Перезагрузить CR в состояние экрана. */
suspend fun reloadCrDetail(
    api: Api,
    crId: String,
    cr: MutableState<CrDetail?>,
    loadFailed: MutableState<Boolean>,
) {
    loadCrDetail(api, crId, cr, loadFailed)
}
