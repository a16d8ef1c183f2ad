package app.rentevia.android.whiteboard

import android.content.Context
import androidx.compose.runtime.MutableState
import app.rentevia.android.R
import app.rentevia.android.core.Api

/*
 * Resets the invite of [personId] on the server, then refreshes the tree via
 * [reloadTree]. On failure an error note is shown; `resetting` is cleared on
 * every path.
 */
suspend fun resetInvite(
    api: Api,
    personId: String,
    reloadTree: suspend () -> Unit,
    ctx: Context,
    deleteNote: MutableState<String>,
    deleteReturns: MutableState<Boolean>,
    resetting: MutableState<Boolean>,
) {
    try {
        // A failure in reloadTree is also caught here, so it shows the reset error even after the
        // reset call succeeded.
        try {
            api.postEmpty("/v1/persons/$personId/invite-reset")
            reloadTree()
        } catch (e: Exception) {
            deleteNote.value = ctx.getString(R.string.err_reset_invite)
            deleteReturns.value = false
        }
    } finally {
        // This runs on every exit, including exceptions not caught above.
        resetting.value = false
    }
}
