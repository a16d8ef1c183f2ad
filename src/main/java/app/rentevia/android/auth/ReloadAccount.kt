/*
 * Refreshes the passed account states by delegating to loadAccount with the same arguments, adding
 * no busy flag or error handling.
 */
package app.rentevia.android.auth

import androidx.compose.runtime.MutableState

import app.rentevia.android.core.Api
import app.rentevia.android.core.BackupStatus
import app.rentevia.android.core.WebauthnCred

internal suspend fun reloadAccount(
    vm: AuthViewModel,
    api: Api,
    creds: MutableState<List<WebauthnCred>>,
    backup: MutableState<BackupStatus?>,
    totpOn: MutableState<Boolean>,
) = loadAccount(vm, api, creds, backup, totpOn)
