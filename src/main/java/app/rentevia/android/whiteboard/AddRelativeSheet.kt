/*
 * Bottom sheet that adds one spouse or child to an anchor person. For a child, it lists the
 * anchor's unions as radio rows for choosing the co-parent, then shows the shared PersonFields
 * form, with each field in a remembered state holder. Save launches addPersonAndRelations on the
 * sheet's scope with those holders, the chosen union, busy, error and both callbacks. It is
 * enabled only once a given name and a male or female sex are set. spouseOf names the other
 * partner of each union for the radio rows.
 */
package app.rentevia.android.whiteboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.rentevia.android.R
import app.rentevia.android.core.Api
import app.rentevia.android.core.Filiation
import app.rentevia.android.core.Person
import app.rentevia.android.core.Tree
import app.rentevia.android.core.Union
import kotlinx.coroutines.launch

/**
 * Adds a spouse or a child to [person]: the new person's fields and, for a child, the union
 * (co-parent) it is born into. Saved by addPersonAndRelations, which deletes the new person again
 * when linking it fails.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AddRelativeSheet(
    person: Person,
    tree: Tree,
    kind: AddKind,
    api: Api,
    onDismiss: () -> Unit,
    onAdded: (List<Person>, Union?, Filiation?) -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Recomputed on each composition from the tree: every union in which the anchor is partner A
    // or partner B.
    val anchorUnions = tree.unions.filter { it.partnerAId == person.id || it.partnerBId == person.id }
    val surnames = remember { mutableStateListOf("") }
    val given = remember { mutableStateOf("") }
    val patronymic = remember { mutableStateOf("") }
    val showPatronymic = remember { mutableStateOf(false) }
    // A spouse defaults to the sex opposite the anchor's; a child's sex is picked in the form.
    val sex = remember {
        mutableStateOf(
            if (kind == AddKind.CHILD) "unknown" else if (person.sex == "female") "male" else "female",
        )
    }
    val alive = remember { mutableStateOf(true) }
    val birthD = remember { mutableStateOf("") }
    val deathD = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The child's union; the anchor's first union is preselected.
    val coParentUnionId = remember { mutableStateOf(anchorUnions.firstOrNull()?.id) }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                stringResource(if (kind == AddKind.SPOUSE) R.string.add_spouse else R.string.add_child),
                style = MaterialTheme.typography.titleLarge,
            )
            // A spouse never sees this list, and a child whose anchor has no unions goes straight
            // to the form.
            if (kind == AddKind.CHILD && anchorUnions.isNotEmpty()) {
                Text(stringResource(R.string.second_parent), style = MaterialTheme.typography.labelLarge)
                anchorUnions.forEach { union ->
                    Row(
                        Modifier.fillMaxWidth().selectable(
                            selected = coParentUnionId.value == union.id,
                            role = Role.RadioButton,
                            onClick = { coParentUnionId.value = union.id },
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = coParentUnionId.value == union.id, onClick = null)
                        Text(
                            spouseOf(person, tree, union).displayName
                                .ifBlank { stringResource(R.string.spouse_fallback) },
                        )
                    }
                }
            }

            // The sex selector shows only for a child; a spouse keeps the default chosen above.
            PersonFields(
                surnames = surnames, given = given.value, onGiven = { given.value = it },
                patronymic = patronymic.value, onPatronymic = { patronymic.value = it },
                showPatronymic = showPatronymic.value, onShowPatronymic = { showPatronymic.value = it },
                sex = sex.value, onSex = { sex.value = it },
                alive = alive.value, onAlive = { alive.value = it },
                birthD = birthD.value, onBirthD = { birthD.value = it },
                deathD = deathD.value, onDeathD = { deathD.value = it },
                notes = notes.value, onNotes = { notes.value = it },
                showSex = kind == AddKind.CHILD,
            )

            error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.action_cancel))
                }
                // Save needs busy off, a non-blank given name and a sex of exactly male or female.
                // The child default, unknown, fails the last test.
                Button(
                    onClick = {
                        scope.launch {
                            // The state holders are passed rather than their values, so
                            // addPersonAndRelations can read and set them itself. The argument
                            // order must match its parameter list.
                            addPersonAndRelations(
                                person, kind, anchorUnions, api, surnames, onAdded, onDismiss, ctx,
                                busy, error, coParentUnionId, tree, birthD, deathD, patronymic,
                                notes, given, sex, showPatronymic, alive,
                            )
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value && given.value.isNotBlank() &&
                        (sex.value == "male" || sex.value == "female"),
                ) { Text(stringResource(R.string.action_save)) }
            }
        }
    }
}

/**
 * The [anchor]'s spouse in [union]: the partner on the other side, or an entry without a name
 * when that partner is not in the tree.
 */
internal fun spouseOf(anchor: Person, tree: Tree, union: Union): Person {
    // If the anchor is partner A, the result is B; in every other case it is A, even when the
    // anchor is in neither slot. Example: a union of A=p1 and B=p2 with anchor p2 gives p1.
    val otherId = if (union.partnerAId == anchor.id) union.partnerBId else union.partnerAId
    // A partner missing from the tree still yields a Person with that id and an empty second
    // argument. The row shows spouse_fallback whenever the resulting name is blank.
    return tree.persons.firstOrNull { it.id == otherId } ?: Person(otherId, "")
}
