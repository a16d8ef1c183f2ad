package app.rentevia.android.auth

import android.content.Context

/**
 * Starts the Google sign-in through the AuthViewModel with the
 * given context.
 */
internal suspend fun signInWithGoogleAction(vm: AuthViewModel, context: Context) { vm.signInWithGoogle(context) }
