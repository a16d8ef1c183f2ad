/*
 * Bottom sheet that collects a mother and a father for one person and saves both through
 * AddParentsWork. Each parent's fields live in a remembered ParentDraft plus its own surname list.
 * ParentFields binds a draft to the shared PersonFields form with the sex fixed. The drafts'
 * holders, the busy and error holders and both callbacks go to AddParentsWork, which the Save
 * button runs on the sheet's coroutine scope.
 */
package app.rentevia.android.whiteboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.rentevia.android.R
import app.rentevia.android.core.Api
import app.rentevia.android.core.Filiation
import app.rentevia.android.core.Person
import app.rentevia.android.core.Tree
import app.rentevia.android.core.Union
import kotlinx.coroutines.launch

/**
 * «+ родители»: mother and father drafts (no sex selector, each parent's sex is fixed), saved by
 * [AddParentsWork], which deletes the created parents again when a later request fails.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddParentsSheet(
    person: Person,
    tree: Tree,
    api: Api,
    onDismiss: () -> Unit,
    onAdded: (List<Person>, Union?, Filiation?) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Each surname list starts with a single blank entry and is handed to PersonFields, which
    // edits it in place.
    val mSurnames = remember { mutableStateListOf("") }
    val fSurnames = remember { mutableStateListOf("") }
    // Remembered once, so typed values survive recomposition; a newly opened sheet starts from
    // ParentDraft's defaults.
    val m = remember { ParentDraft() }
    val f = remember { ParentDraft() }
    // Both holders go to AddParentsWork, which can set them. Busy disables Save, and the error
    // text shows above the buttons.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // A new instance is built on each composition from the same remembered holders, so the one
    // Save runs reads current values. The argument order must match its constructor: the mother's
    // seven fields, then the father's.
    val work = AddParentsWork(
        person, ctx, api, mSurnames, fSurnames, onAdded, onDismiss, busy, error,
        m.given, m.patr, m.showPatr, m.alive, m.birth, m.death, m.notes,
        f.given, f.patr, f.showPatr, f.alive, f.birth, f.death, f.notes,
    )

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.add_parents), style = MaterialTheme.typography.titleLarge)
            Text(person.displayName, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(stringResource(R.string.role_mother), style = MaterialTheme.typography.titleMedium)
            // The sex is a fixed string per parent: female here, male for the father.
            ParentFields(mSurnames, m, "female")
            Text(stringResource(R.string.role_father), style = MaterialTheme.typography.titleMedium)
            ParentFields(fSurnames, f, "male")

            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.action_cancel))
                }
                // Only busy gates this button. Unlike the spouse and child sheet, it asks for no
                // given name before saving.
                Button(
                    onClick = { scope.launch { work() } },
                    enabled = !busy.value,
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(R.string.action_save)) }
            }
        }
    }
}

/** One parent's draft fields, in the shape [AddParentsWork] reads them. */
private class ParentDraft {
    val given: MutableState<String> = mutableStateOf("")
    val patr: MutableState<String> = mutableStateOf("")
    val showPatr: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Each parent starts marked as alive.
     */
    val alive: MutableState<Boolean> = mutableStateOf(true)
    val birth: MutableState<String> = mutableStateOf("")
    val death: MutableState<String> = mutableStateOf("")
    val notes: MutableState<String> = mutableStateOf("")
}

@Composable
private fun ParentFields(surnames: SnapshotStateList<String>, d: ParentDraft, sex: String) {
    // The sex setter is a no-op and showSex is false, so the form hides the selector and the fixed
    // sex cannot change.
    PersonFields(
        surnames, d.given.value, { d.given.value = it },
        d.patr.value, { d.patr.value = it },
        d.showPatr.value, { d.showPatr.value = it },
        sex, {},
        d.alive.value, { d.alive.value = it },
        d.birth.value, { d.birth.value = it },
        d.death.value, { d.death.value = it },
        d.notes.value, { d.notes.value = it },
        showSex = false,
    )
}
