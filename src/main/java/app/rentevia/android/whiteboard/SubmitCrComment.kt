/*
 * Posts the draft comment for one change request and stores the returned detail in shared state.
 * On success it clears the draft and runs the caller's refresh; any failure instead sets a
 * localized error, and the busy flag brackets the call.
 */
package app.rentevia.android.whiteboard

import android.content.Context
import androidx.compose.runtime.MutableState
import app.rentevia.android.R
import app.rentevia.android.core.Api
import app.rentevia.android.core.CommentReq
import app.rentevia.android.core.CrDetail
import io.ktor.client.call.body
import io.ktor.http.HttpMethod

internal suspend fun submitCrComment(
    busy: MutableState<Boolean>,
    api: Api,
    crId: String,
    comment: MutableState<String>,
    cr: MutableState<CrDetail?>,
    onChanged: suspend () -> Unit,
    ctx: Context,
    error: MutableState<String?>,
) {
    busy.value = true
    runCatching {
        // The detail is written to cr only after the body parses as CrDetail, so a failed request
        // or parse keeps the previous detail.
        api.exec(HttpMethod.Post, "/v1/change-requests/$crId/comment", CommentReq(comment.value)).call.body<CrDetail>().also { cr.value = it }
    }.onSuccess {
        comment.value = ""
        onChanged()
    }.onFailure {
        error.value = ctx.getString(R.string.err_comment)
    }
    busy.value = false
}
