package app.rentevia.android.auth

import android.app.Activity

/**
 * Starts the <b>passkey</b> sign-in through the AuthViewModel,
 * using the Activity as the context for the system picker.
 */
internal suspend fun signInWithPasskeyAction(vm: AuthViewModel, activity: Activity) { vm.signInWithPasskey(activity) }
