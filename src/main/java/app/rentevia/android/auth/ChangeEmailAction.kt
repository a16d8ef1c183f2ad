package app.rentevia.android.auth

import android.content.Context

import app.rentevia.android.R

internal suspend fun changeEmailAction(
    vm: AuthViewModel, ctx: Context,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    emMsg: androidx.compose.runtime.MutableState<Pair<String, Boolean>?>,
    curPw2: androidx.compose.runtime.MutableState<String>,
    newEmail: androidx.compose.runtime.MutableState<String>,
) {
    // Clear the previous result first so it isn't shown during the request.
    busy.value = true; emMsg.value = null
    val ok = vm.changeEmail(curPw2.value, newEmail.value)
    emMsg.value = if (ok) {
        // Build the message before clearing newEmail, because it embeds the new address.
        val sent = ctx.getString(R.string.change_email_sent, newEmail.value)
        curPw2.value = ""; newEmail.value = ""
        sent to true
    } else (vm.errorMessage ?: "") to false
    busy.value = false
}
