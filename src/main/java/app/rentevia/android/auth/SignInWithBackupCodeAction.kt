package app.rentevia.android.auth

import androidx.compose.runtime.MutableState

/**
 * Signs in with e-mail, password and a <b>backup code</b> taken from
 * the login form state.
 */
internal suspend fun signInWithBackupCodeAction(
    vm: AuthViewModel,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    backupCodeState: MutableState<String>,
) {
    // All three fields are read once before the suspending call, so edits made during sign-in are
    // not sent.
    vm.signInWithBackupCode(emailState.value, passwordState.value, backupCodeState.value)
}
