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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.rentevia.android.R
import app.rentevia.android.core.Api
import app.rentevia.android.core.ApiException
import app.rentevia.android.core.DateOut
import app.rentevia.android.core.Person
import app.rentevia.android.core.PersonUpdate
import app.rentevia.android.core.inferPrecision
import kotlinx.coroutines.launch

/**
 * Edits [person]'s fields and saves them as a PersonUpdate with X-If-Updated-At = updatedAt, so an
 * edit made on a stale copy is refused (409). When the edit needs review the server opens a
 * change request instead; the sheet then says so and leads to the card info.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EditPersonSheet(
    person: Person,
    api: Api,
    onDismiss: () -> Unit,
    onPersonUpdated: (Person) -> Unit,
    reloadTree: suspend () -> Unit,
    onShowCardInfo: () -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val needsReview = person.editNeedsReview == true
    // An empty list still yields one blank row to type into.
    val surnames = remember {
        mutableStateListOf<String>().apply { addAll(person.surnames.orEmpty().ifEmpty { listOf("") }) }
    }
    var given by remember { mutableStateOf(person.givenName ?: "") }
    var patronymic by remember { mutableStateOf(person.patronymic ?: "") }
    var showPatronymic by remember { mutableStateOf(person.showPatronymic ?: false) }
    var sex by remember { mutableStateOf(person.sex ?: "unknown") }
    var alive by remember { mutableStateOf(person.isAlive ?: true) }
    var birthD by remember { mutableStateOf(person.birth?.display ?: "") }
    var deathD by remember { mutableStateOf(person.death?.display ?: "") }
    var notes by remember { mutableStateOf(person.notes ?: "") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Set once the edit went to review; the sheet then shows that note instead of the form.
    var sentForReview by remember { mutableStateOf(false) }

    val save: () -> Unit = {
        scope.launch {
            busy = true; error = null
            val birth = birthD.trim()
            val death = deathD.trim()
            // Surnames are trimmed and blanks dropped; a death date is sent only for a person
            // who is not alive.
            val update = PersonUpdate(
                givenName = given.trim(),
                patronymic = patronymic.trim(),
                showPatronymic = showPatronymic,
                sex = sex,
                isAlive = alive,
                surnames = surnames.map { it.trim() }.filter { it.isNotEmpty() },
                birth = if (birth.isEmpty()) null else DateOut(inferPrecision(birth), birth),
                death = if (alive || death.isEmpty()) null else DateOut(inferPrecision(death), death),
                notes = notes.trim(),
            )
            try {
                val updated = api.patch<Person>("/v1/persons/${person.id}", update, person.updatedAt)
                onPersonUpdated(updated)
                if (needsReview) {
                    // The edit became a change request (the answer is the person, locked for it);
                    // the reload brings its id.
                    reloadTree()
                    sentForReview = true
                } else {
                    onDismiss()
                }
            } catch (e: ApiException) {
                error = when {
                    // A 409 is a change request opened meanwhile (the card is locked) or a stale copy.
                    e.status == 409 && e.bodyText.contains("cr_pending") -> ctx.getString(R.string.err_edit_locked)
                    e.status == 409 -> ctx.getString(R.string.err_edit_stale)
                    else -> limitErrorText(ctx, e) ?: ctx.getString(R.string.err_api, e.status)
                }
                busy = false
            } catch (e: Exception) {
                error = e.message
                busy = false
            }
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.edit_title), style = MaterialTheme.typography.titleLarge)
            if (sentForReview) {
                Text(stringResource(R.string.change_sent_for_review))
                Button(onClick = onShowCardInfo, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.action_ok))
                }
            } else {
                PersonFields(
                    surnames = surnames, given = given, onGiven = { given = it },
                    patronymic = patronymic, onPatronymic = { patronymic = it },
                    showPatronymic = showPatronymic, onShowPatronymic = { showPatronymic = it },
                    sex = sex, onSex = { sex = it },
                    alive = alive, onAlive = { alive = it },
                    birthD = birthD, onBirthD = { birthD = it },
                    deathD = deathD, onDeathD = { deathD = it },
                    notes = notes, onNotes = { notes = it },
                )

                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.action_cancel))
                    }
                    Button(
                        onClick = save,
                        modifier = Modifier.weight(1f),
                        enabled = !busy && given.isNotBlank() && (sex == "male" || sex == "female"),
                    ) {
                        Text(stringResource(if (needsReview) R.string.action_send_for_review else R.string.action_save))
                    }
                }
            }
        }
    }
}
