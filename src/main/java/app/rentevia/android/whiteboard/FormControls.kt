/*
 * Provides two stateless form inputs whose caller owns the value: a full-width two-option
 * segmented picker that reports the chosen string, and a row that toggles a switch when tapped
 * anywhere.
 */
package app.rentevia.android.whiteboard

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import app.rentevia.android.R

@Composable
fun SexSegmented(sex: String, onSex: (String) -> Unit) {
    // Each pair holds the value sent to onSex and its label resource; selection is plain string
    // equality, so any other sex value leaves neither button selected.
    val opts = listOf("male" to R.string.sex_male, "female" to R.string.sex_female)
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        opts.forEachIndexed { i, (v, labelRes) ->
            SegmentedButton(
                selected = sex == v,
                onClick = { onSex(v) },
                shape = SegmentedButtonDefaults.itemShape(i, opts.size),
                label = { Text(stringResource(labelRes)) },
            )
        }
    }
}

/** A text label with a switch at the end; the whole row toggles. */
@Composable
fun LabeledSwitch(label: String, checked: Boolean, onChecked: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChecked),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        // A null handler keeps the switch display-only, so a tap reaches only the row's toggleable
        // and onChecked fires once.
        Switch(checked = checked, onCheckedChange = null)
    }
}
