/*
 * Removes one passkey credential on the server, then reloads the account's credential, backup and
 * TOTP state.
 */
package app.rentevia.android.auth

import androidx.compose.runtime.MutableState

import app.rentevia.android.core.Api
import app.rentevia.android.core.BackupStatus
import app.rentevia.android.core.WebauthnCred

// ─── Suspending actions ───────────────────────────────────────────────────────

internal suspend fun deleteCredentialAction(
    api: Api, cred: WebauthnCred, vm: AuthViewModel,
    credsState: MutableState<List<WebauthnCred>>,
    backupState: MutableState<BackupStatus?>,
    totpOnState: MutableState<Boolean>,
) {
    // runCatching discards any exception from the delete, so the reload below runs whether or not
    // the delete succeeded.
    runCatching { api.delete("/v1/security/webauthn/credentials/${cred.id}") }
    loadAccount(vm, api, credsState, backupState, totpOnState)
}
