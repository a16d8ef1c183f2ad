/*
 * Requests a fresh set of backup codes and stores them in the state the screen shows, then reloads
 * credentials, backup status and the TOTP flag, all while the busy flag is raised.
 */
package app.rentevia.android.auth

import androidx.compose.runtime.MutableState

import app.rentevia.android.core.Api
import app.rentevia.android.core.BackupCodes
import app.rentevia.android.core.BackupStatus
import app.rentevia.android.core.Empty
import app.rentevia.android.core.WebauthnCred

import io.ktor.client.call.body
import io.ktor.http.HttpMethod

internal suspend fun generateBackupCodes(
    busy: MutableState<Boolean>,
    api: Api,
    newCodes: MutableState<List<String>?>,
    vm: AuthViewModel,
    creds: MutableState<List<WebauthnCred>>,
    backup: MutableState<BackupStatus?>,
    totpOn: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    busy.value = true
    // A failed request leaves the shown codes unchanged and shows its error; the account is
    // reloaded either way.
    runCatching {
        // Decoding the body as BackupCodes also runs inside runCatching, so a malformed response
        // is reported the same way as a failed request.
        api.exec(HttpMethod.Post, "/v1/security/backup_codes/generate", Empty()).body<BackupCodes>()
    }.onSuccess { newCodes.value = it.codes }.onFailure { error.value = it.message }
    loadAccount(vm, api, creds, backup, totpOn)
    busy.value = false
}
