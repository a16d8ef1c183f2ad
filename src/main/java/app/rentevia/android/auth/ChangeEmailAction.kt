/*
 * Submits the change-email request through the view model, toggling a busy flag and setting a
 * (text, success) message in Compose state.
 */
package app.rentevia.android.auth

import android.content.Context

import androidx.compose.runtime.MutableState

import app.rentevia.android.R

internal suspend fun changeEmailAction(
    vm: AuthViewModel, ctx: Context,
    busy: MutableState<Boolean>,
    emMsg: MutableState<Pair<String, Boolean>?>,
    emailCurPw: MutableState<String>,
    newEmail: MutableState<String>,
) {
    busy.value = true; emMsg.value = null
    val ok = vm.changeEmail(emailCurPw.value, newEmail.value)
    emMsg.value = if (ok) {
        val sent = ctx.getString(R.string.change_email_sent, newEmail.value)
        // Cleared only after the sent message has read the new address; a failure leaves both
        // fields as typed.
        emailCurPw.value = ""; newEmail.value = ""
        sent to true
    } else (vm.errorMessage ?: "") to false
    busy.value = false
}
