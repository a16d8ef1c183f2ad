package app.rentevia.android.auth

import androidx.compose.runtime.MutableState

/**
 * Signs in with e-mail, password and a <b>backup code</b> taken from
 * the login form state.
 */
internal suspend fun signInWithBackupCodeAction(
    vm: AuthViewModel,
    emailDelegate: MutableState<String>,
    passwordDelegate: MutableState<String>,
    backupCodeDelegate: MutableState<String>,
) {
    // All three fields are read once before the suspending call, so edits made during sign-in are
    // not sent.
    val email = emailDelegate.value
    val password = passwordDelegate.value
    val backupCode = backupCodeDelegate.value
    vm.signInWithBackupCode(email, password, backupCode)
}
