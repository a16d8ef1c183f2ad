/*
 * Submits a password change through the view model, keeping busy true for the call and reporting a
 * (text, success) message pair.
 */
package app.rentevia.android.auth

import android.content.Context

import androidx.compose.runtime.MutableState

import app.rentevia.android.R

internal suspend fun changePasswordAction(
    vm: AuthViewModel, ctx: Context,
    busy: MutableState<Boolean>,
    pwMsg: MutableState<Pair<String, Boolean>?>,
    curPw: MutableState<String>,
    newPw: MutableState<String>,
) {
    busy.value = true; pwMsg.value = null
    val ok = vm.changePassword(curPw.value, newPw.value)
    pwMsg.value = if (ok) {
        // Only success empties both password fields; a failure keeps them.
        curPw.value = ""; newPw.value = ""
        ctx.getString(R.string.change_pw_done) to true
    } else (vm.errorMessage ?: "") to false
    busy.value = false
}
