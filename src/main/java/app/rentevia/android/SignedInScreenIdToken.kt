/*
 * Returns authVm's ID token, which may be null.
 */
package app.rentevia.android

import app.rentevia.android.auth.AuthViewModel

private suspend fun signedInScreenIdToken(authVm: AuthViewModel): String? = authVm.idToken()
