package app.rentevia.android.auth

import androidx.compose.runtime.MutableState

/**
 * Sends a <b>password-reset</b> e-mail to the address currently shown
 * on the login screen. On success the {@code resetSent} flag flips
 * true.
 */
internal suspend fun sendPasswordResetAction(
    vm: AuthViewModel,
    emailState: MutableState<String>,
    resetSentState: MutableState<Boolean>,
) {
    // The address is read once when the action runs; edits made during the request are not used.
    // A failed send leaves resetSent unchanged rather than setting it false.
    if (vm.sendPasswordReset(emailState.value)) resetSentState.value = true
}
