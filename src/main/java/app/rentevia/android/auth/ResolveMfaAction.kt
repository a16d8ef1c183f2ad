package app.rentevia.android.auth

/** Submits the given MFA verification code. */
internal suspend fun resolveMfaAction(vm: AuthViewModel, code: String) { vm.resolveMfa(code) }
