package app.rentevia.android.auth

import androidx.compose.runtime.MutableState

// ─── Account destruction / security actions ──────────────────────────────────

/** Deletes the account; closes the sheet on success, otherwise shows the error message. */
internal suspend fun deleteAccountAndClose(vm: AuthViewModel, onClose: () -> Unit, errorState: MutableState<String?>) {
    // On failure the sheet stays open and shows the model's message, which may be null.
    if (vm.deleteAccount()) onClose() else errorState.value = vm.errorMessage
}
