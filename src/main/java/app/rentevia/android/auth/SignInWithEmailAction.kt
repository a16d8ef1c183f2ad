package app.rentevia.android.auth

/**
 * Creates the <b>Sign in with email</b> action bound to the current
 * login form state. Pulls the e-mail + password values out of the
 * delegated Compose state at invocation time so the action body
 * always reads the freshest user input.
 */
internal suspend fun signInWithEmailAction(
    vm: AuthViewModel,
    emailDelegate: androidx.compose.runtime.MutableState<String>,
    passwordDelegate: androidx.compose.runtime.MutableState<String>,
) {
    // Both fields are read together before suspending, so the e-mail and password sent come from
    // the same moment.
    val email = emailDelegate.value
    val password = passwordDelegate.value
    vm.signInWithEmail(email, password)
}
