package app.rentevia.android

import androidx.compose.runtime.MutableState

import app.rentevia.android.core.Person

/**
 * Действия после добавления людей:
 *  - `autoLayout(fmt)` — уложить текущий набор в текущем формате;
 *  - если есть новые люди [newPersons], выставить фокус на первого из них;
 *  - `recenterTick++`.
 */
suspend fun afterAdded(
    autoLayout: suspend (String) -> Unit,
    newPersons: List<Person>,
    fmtState: MutableState<String>,
    focusPersonIdState: MutableState<String>,
    recenterTickState: MutableState<Int>,
) {
    // Layout runs and finishes first; focus and recenter are applied only after it.
    autoLayout(fmtState.value)
    // With no new persons the previous focus id stays.
    newPersons.firstOrNull()?.let { focusPersonIdState.value = it.id }
    // Bumped on every call, even without new persons.
    recenterTickState.value = recenterTickState.value + 1
}
