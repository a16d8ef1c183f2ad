/*
 * Registers a passkey through the view model, passing the device model, then reloads account state
 * on success or toasts the error on failure.
 */
package app.rentevia.android.auth

import android.app.Activity
import android.content.Context
import android.os.Build
import android.widget.Toast

import androidx.compose.runtime.MutableState

import app.rentevia.android.core.Api
import app.rentevia.android.core.BackupStatus
import app.rentevia.android.core.WebauthnCred

internal suspend fun registerPasskeyAction(
    vm: AuthViewModel, activity: Activity,
    busy: MutableState<Boolean>, api: Api,
    credsState: MutableState<List<WebauthnCred>>,
    backupState: MutableState<BackupStatus?>,
    totpOnState: MutableState<Boolean>,
    ctx: Context,
) {
    busy.value = true
    val ok = vm.registerPasskey(activity, Build.MODEL)
    // If the view model left no error message, a failure shows nothing.
    if (!ok) vm.errorMessage?.let { Toast.makeText(ctx, it, Toast.LENGTH_LONG).show() }
    else loadAccount(vm, api, credsState, backupState, totpOnState)
    busy.value = false
}
