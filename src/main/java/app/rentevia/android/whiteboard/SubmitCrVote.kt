/*
 * Posts an upvote for one change request and stores the returned detail in shared state. On
 * success it runs the caller's refresh; any failure sets a localized error, with busy set around
 * the call.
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

internal suspend fun submitCrVote(
    busy: MutableState<Boolean>,
    api: Api,
    crId: String,
    cr: MutableState<CrDetail?>,
    onChanged: suspend () -> Unit,
    ctx: Context,
    error: MutableState<String?>,
) {
    busy.value = true
    runCatching {
        // The vote value is always "up". If the request or parse throws, cr keeps its earlier
        // detail.
        api.exec(HttpMethod.Post, "/v1/change-requests/$crId/vote", VoteReq("up")).call.body<CrDetail>().also { cr.value = it }
    }.onSuccess {
        onChanged()
    }.onFailure {
        error.value = ctx.getString(R.string.err_vote)
    }
    busy.value = false
}
