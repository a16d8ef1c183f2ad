package app.rentevia.android.whiteboard

import android.content.Context
import android.content.Intent
import android.widget.Toast
import app.rentevia.android.R
import app.rentevia.android.core.Api
import app.rentevia.android.core.InviteReq
import app.rentevia.android.core.InviteResp
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CancellationException

/*
 * Mint an invite for [personId] on the API and hand the invite URL to the
 * Android share sheet (ACTION_SEND chooser), toasting an error on failure.
 *
 * [ctx] is used for the chooser `startActivity` and the failure Toast.
 */
suspend fun shareInvite(api: Api, personId: String, ctx: Context) {
    // Only the request and body decoding sit inside runCatching, so an exception thrown by
    // startActivity below propagates instead of showing the toast.
    runCatching {
        api.exec(HttpMethod.Post, "/v1/invites", InviteReq(personId)).body<InviteResp>()
    }.onSuccess { resp ->
        val send = Intent(Intent.ACTION_SEND).apply {
            // The MIME type decides which apps the chooser lists as targets for plain text.
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, ctx.getString(R.string.invite_share_title))
            putExtra(Intent.EXTRA_TEXT, resp.url)
        }
        // The share sheet carries only the invite URL as text.
        ctx.startActivity(Intent.createChooser(send, ctx.getString(R.string.invite_action)))
    }.onFailure { if (it is CancellationException) throw it; Toast.makeText(ctx, R.string.err_invite, Toast.LENGTH_SHORT).show() }
}
