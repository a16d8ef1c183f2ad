/*
 * Sends a down vote for one change request, stores the returned detail in shared Compose state,
 * and then notifies the caller. If the request or parsing fails, it shows a localized error
 * instead, and busy covers the whole operation.
 */
package app.rentevia.android.whiteboard

import android.content.Context
import androidx.compose.runtime.MutableState
import app.rentevia.android.R
import app.rentevia.android.core.Api
import app.rentevia.android.core.CrDetail
import app.rentevia.android.core.VoteReq
import io.ktor.client.call.body
import io.ktor.http.HttpMethod

private class CrDetailVoteAction(
    private val busy: MutableState<Boolean>,
    private val api: Api,
    private val crId: String,
    private val cr: MutableState<CrDetail?>,
    private val onChanged: suspend () -> Unit,
    private val ctx: Context,
    private val error: MutableState<String?>,
) {
    suspend operator fun invoke() {
        busy.value = true
        runCatching {
            val resp = api.exec(HttpMethod.Post, "/v1/change-requests/$crId/vote", VoteReq("down"))
            // Replacing cr with the parsed response updates the screen without a second fetch, and
            // onChanged runs only after this succeeds.
            cr.value = resp.body<CrDetail>()
        }.onSuccess {
            onChanged()
        }.onFailure {
            error.value = ctx.getString(R.string.err_vote)
        }
        busy.value = false
    }
}
