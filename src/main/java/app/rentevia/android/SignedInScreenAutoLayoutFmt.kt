/*
 * Runs the given auto-layout action with fmt's current value.
 */
package app.rentevia.android

import androidx.compose.runtime.MutableState

private suspend fun signedInScreenAutoLayoutFmt(
    autoLayout: suspend (String) -> Unit,
    fmt: MutableState<String>
) {
    autoLayout(fmt.value)
}
