/*
 * Disables TOTP through the view model while the busy flag is raised, copying the view model's
 * error into the screen's error state on failure and reloading the account states on success.
 */
package app.rentevia.android.auth

import androidx.compose.runtime.MutableState

import app.rentevia.android.core.Api
import app.rentevia.android.core.BackupStatus
import app.rentevia.android.core.WebauthnCred

internal suspend fun disableTotpAndReload(
    busy: MutableState<Boolean>,
    vm: AuthViewModel,
    api: Api,
    creds: MutableState<List<WebauthnCred>>,
    backup: MutableState<BackupStatus?>,
    totpOn: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    busy.value = true
    if (!vm.disableTotp()) {
        error.value = vm.errorMessage
    } else {
        loadAccount(vm, api, creds, backup, totpOn)
    }
    // Reached after either branch.
    busy.value = false
}
