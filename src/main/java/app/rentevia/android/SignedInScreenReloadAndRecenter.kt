/*
 * Records meId, reloads, reruns auto-layout with fmt's value, then focuses on meId and recenters;
 * a null meId skips both state updates.
 */
package app.rentevia.android

import androidx.compose.runtime.MutableState

private suspend fun signedInScreenReloadAndRecenter(
    meId: String?,
    reload: suspend () -> Unit,
    autoLayout: suspend (String) -> Unit,
    myPersonId: MutableState<String>,
    fmt: MutableState<String>,
    focusPersonId: MutableState<String>,
    recenterTick: MutableState<Int>
) {
    if (meId != null) {
        myPersonId.value = meId
    }
    reload()
    autoLayout(fmt.value)
    if (meId != null) {
        focusPersonId.value = meId // 以自己為根
        // The counter changes every time, so a recenter is signalled even when focusPersonId
        // already held meId.
        recenterTick.value += 1
    }
}
