/*
 * Renders the shared person-editing fields as a composable that holds almost no state of its own.
 * The caller owns each value and gets changes through the paired callbacks. The surnames list is
 * the exception: it is edited in place, so the caller sees those changes without a callback. The
 * only local state is a flag recording whether the user has used the patronymic switch. Typing a
 * patronymic drives the switch until that flag is set, and the sex selector and death date field
 * appear only under their conditions.
 */
package app.rentevia.android.whiteboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.rentevia.android.R

/** Shared person form fields. The patronymic toggle is controlled by [showPatronymic] +
 *  [onShowPatronymic]: typing a patronymic switches it on (or off when cleared) until the user
 *  toggles it explicitly. [showSex] hides the sex selector when false. */
@Composable
internal fun PersonFields(
    surnames: SnapshotStateList<String>, given: String, onGiven: (String) -> Unit,
    patronymic: String, onPatronymic: (String) -> Unit,
    showPatronymic: Boolean, onShowPatronymic: (Boolean) -> Unit,
    sex: String, onSex: (String) -> Unit,
    alive: Boolean, onAlive: (Boolean) -> Unit,
    birthD: String, onBirthD: (String) -> Unit,
    deathD: String, onDeathD: (String) -> Unit,
    notes: String, onNotes: (String) -> Unit,
    showSex: Boolean = true,
) {
    // Once the user explicitly toggles, typing/clearing the patronymic must not fight their choice.
    var patronymicToggled by remember { mutableStateOf(false) }
    Text(stringResource(R.string.field_surnames), style = MaterialTheme.typography.labelLarge)
    // Rows are keyed only by position, so each field and button acts on whatever entry sits at
    // index i in this pass.
    surnames.forEachIndexed { i, value ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Writing into the SnapshotStateList by index triggers recomposition directly.
            OutlinedTextField(value, { surnames[i] = it }, Modifier.weight(1f), label = { Text(stringResource(R.string.field_surname)) }, singleLine = true)
            // Keeps at least one surname row. With entries ["A", "B"], removing index 0 leaves
            // ["B"]. With only ["B"], the entry is blanked to "" instead of removed.
            IconButton(onClick = { if (surnames.size > 1) surnames.removeAt(i) else surnames[i] = "" }) {
                Icon(Icons.Filled.Remove, contentDescription = stringResource(R.string.action_remove))
            }
        }
    }
    // Appends an empty surname, which becomes a new editable row on the next recomposition.
    TextButton(onClick = { surnames.add("") }) {
        Icon(Icons.Filled.Add, contentDescription = null)
        // Takes the text before the first space of the string resource, or the whole string if it
        // has no space.
        Text("+ " + stringResource(R.string.action_add_relation).substringBefore(" "))
    }
    OutlinedTextField(given, onGiven, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.field_given_name)) }, singleLine = true)
    OutlinedTextField(patronymic, {
        onPatronymic(it)
        // Auto-turn the patronymic on when the user types one, but never override an explicit toggle.
        if (!patronymicToggled) onShowPatronymic(it.isNotBlank())
    }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.field_patronymic)) }, singleLine = true)
    LabeledSwitch(stringResource(R.string.field_show_patronymic), showPatronymic) {
        // An explicit toggle commits the user's choice and freezes further auto-updates.
        patronymicToggled = true
        onShowPatronymic(it)
    }

    // When showSex is false, the sex value is neither shown nor changed here.
    if (showSex) {
        Text(stringResource(R.string.field_sex), style = MaterialTheme.typography.labelLarge)
        SexSegmented(sex, onSex)
    }

    // This switch also decides whether the death date field below is shown.
    LabeledSwitch(stringResource(R.string.field_alive), alive, onAlive)
    OutlinedTextField(birthD, onBirthD, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.field_birth_date)) }, singleLine = true)
    // Hiding the field does not clear deathD, so a date entered earlier is still held by the
    // caller after switching alive on.
    if (!alive) OutlinedTextField(deathD, onDeathD, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.field_death_date)) }, singleLine = true)
    // The notes field is multi-line, between 3 and 8 visible lines, unlike the single-line fields
    // above.
    OutlinedTextField(notes, onNotes, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.field_notes)) }, singleLine = false, maxLines = 8, minLines = 3)
}
