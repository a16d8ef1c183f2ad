package app.rentevia.android.auth

import androidx.compose.runtime.MutableState

/**
 * Final step of the MFA flow: submits the code the user typed in
 * and lets the AuthViewModel complete the session.
 */
internal suspend fun resolveMfaCodeAction(vm: AuthViewModel, mfaCodeState: MutableState<String>) {
    // The code is read once, so later edits don't change this submission.
    vm.resolveMfa(mfaCodeState.value)
}
