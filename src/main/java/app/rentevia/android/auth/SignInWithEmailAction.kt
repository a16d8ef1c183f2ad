package app.rentevia.android.auth

import androidx.compose.runtime.MutableState

/**
 * The <b>Sign in with email</b> action on the current login form
 * state. Pulls the e-mail + password values out of the Compose
 * state at invocation time so the action body
 * always reads the freshest user input.
 */
internal suspend fun signInWithEmailAction(
    vm: AuthViewModel,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
) {
    // Both fields are read together before suspending, so the e-mail and password sent come from
    // the same moment.
    vm.signInWithEmail(emailState.value, passwordState.value)
}
