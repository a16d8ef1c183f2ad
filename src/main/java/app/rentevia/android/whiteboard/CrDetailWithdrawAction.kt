/*
 * Withdraws one change request with an empty POST, then notifies the caller and reloads the
 * detail. If that fails, it sets a localized error, and busy covers the whole operation.
 */
package app.rentevia.android.whiteboard

import android.content.Context
import androidx.compose.runtime.MutableState
import app.rentevia.android.R
import app.rentevia.android.core.Api
import app.rentevia.android.core.CrDetail

private class CrDetailWithdrawAction(
    private val busy: MutableState<Boolean>,
    private val api: Api,
    private val crId: String,
    private val onChanged: suspend () -> Unit,
    private val cr: MutableState<CrDetail?>,
    private val loadFailed: MutableState<Boolean>,
    private val ctx: Context,
    private val error: MutableState<String?>,
) {
    suspend operator fun invoke() {
        busy.value = true
        runCatching { api.postEmpty("/v1/change-requests/$crId/withdraw") }
            .onSuccess { onChanged(); loadCrDetail(api, crId, cr, loadFailed) }
            .onFailure { error.value = ctx.getString(R.string.err_withdraw) }
        busy.value = false
    }
}
