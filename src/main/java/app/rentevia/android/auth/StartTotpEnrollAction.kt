/*
 * Starts TOTP enrollment through the view model while the busy flag is set.
 */
package app.rentevia.android.auth

import androidx.compose.runtime.MutableState

internal suspend fun startTotpEnrollAction(
    vm: AuthViewModel,
    busy: MutableState<Boolean>,
    enroll: MutableState<Pair<String, String>?>,
    error: MutableState<String?>,
) {
    busy.value = true
    enroll.value = vm.startTotpEnroll()
    // A null pair means failure, so the view model's error text is copied into error.
    if (enroll.value == null) error.value = vm.errorMessage
    busy.value = false
}
