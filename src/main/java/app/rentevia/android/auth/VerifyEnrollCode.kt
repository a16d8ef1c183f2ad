package app.rentevia.android.auth

import androidx.compose.runtime.MutableState

internal suspend fun verifyEnrollCode(
    onVerify: suspend (String) -> Boolean,
    code: String,
    onDone: () -> Unit,
    err: MutableState<String?>,
    codeState: MutableState<String>,
) {
    // onDone runs only when onVerify returns true, and err is left untouched then.
    if (onVerify(code)) onDone()
    else {
        // Flag the error and clear the entered code so the user can retry.
        err.value = "x"
        codeState.value = ""
    }
}
