/*
 * Shows one import report fetched from the API and lets the user complete or dismiss its rows. The
 * screen holds the report in a MutableState that is passed down, so applyImportReport and the
 * dismiss action can swap in a changed row and the list recomposes from it. Rows are filtered by
 * status, grouped by kind in the fixed ORDER sequence, and drawn by ReportRow. Tapping the fill
 * button on an incomplete row stores that row, which opens CompleteRowDialog. When the dialog
 * applies, the row is cleared before the update runs.
 */
package app.rentevia.android.whiteboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.rentevia.android.R
import app.rentevia.android.core.Api
import app.rentevia.android.core.ImportReport
import app.rentevia.android.core.ImportReportRow
import app.rentevia.android.core.ImportRowPerson
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Screen listing the rows of an import report, grouped by kind. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImportReportScreen(
    reportId: String,
    api: Api,
    onChanged: suspend () -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object rather than only a delegated var, because applyImportReport
    // and DismissRowAction receive it and write the updated report back through it.
    val reportState = remember { mutableStateOf<ImportReport?>(null) }
    var report by reportState
    // Set once a fetch fails. While report is still null, it switches the placeholder from a
    // spinner to an error message.
    var failed by remember { mutableStateOf(false) }
    var showClosed by remember { mutableStateOf(false) }
    // Non-null exactly while the completion dialog is open. It holds the row being edited.
    var completingRow by remember { mutableStateOf<ImportReportRow?>(null) }

    // Keyed on reportId, so the fetch runs again when the id changes. Any exception from the
    // request or from decoding the body is caught, which sets failed and leaves report null.
    LaunchedEffect(reportId) {
        report = runCatching { api.exec(HttpMethod.Get, "/v1/import/reports/$reportId").body<ImportReport>() }
            .onFailure { failed = true }.getOrNull()
    }

    // Binds the screen's scope, state and callback, so the dialog only has to hand over the
    // returned row.
    fun apply(row: ImportReportRow) = applyImportReport(scope, reportState, onChanged, row)

    // Both callbacks clear completingRow first, which closes the dialog before the report state is
    // updated.
    completingRow?.let { row ->
        CompleteRowDialog(reportId, row, api, onApply = { completingRow = null; apply(it) }, onDismiss = { completingRow = null })
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(stringResource(R.string.import_report_title)) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.background,
                scrolledContainerColor = MaterialTheme.colorScheme.background,
            ),
        )
    }) { pad ->
        val rep = report
        // Before the report arrives, or after a failed load, the content is only a centred spinner
        // or message. The early return skips the list.
        if (rep == null) {
            Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                if (failed) Text(
                    stringResource(R.string.import_report_load_failed),
                ) else CircularProgressIndicator()
            }
            return@Scaffold
        }
        // ORDER fixes the group sequence, and any row whose kind is not in ORDER is never shown.
        // With showClosed false, only rows whose status is "open" are kept. For example, two
        // incomplete rows with statuses open and resolved produce the group (incomplete, [open
        // row]). Kinds left with no rows are dropped.
        val groups = ORDER
            .map { k -> k to rep.rows.filter { it.kind == k && (showClosed || it.status == "open") } }
            .filter { it.second.isNotEmpty() }

        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The summary uses the server's persons and open counts and the total row count,
            // including rows hidden by the filter. The button toggles closed rows in and out.
            item {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.import_report_summary, rep.persons, rep.rows.size, rep.open),
                        modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(onClick = { showClosed = !showClosed }) {
                        Text(stringResource(
                            if (showClosed) R.string.import_report_hide_closed
                            else R.string.import_report_show_closed))
                    }
                }
            }
            // Shown when every kind is empty after filtering, for example when all rows are closed
            // and showClosed is false.
            if (groups.isEmpty()) {
                item {
                    Text(
                        stringResource(R.string.import_report_empty),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // Each group emits one header item followed by its rows.
            groups.forEach { (kind, rows) ->
                item {
                    Column(Modifier.padding(top = 10.dp)) {
                        Text(
                            "${stringResource(titleOf(kind))} · ${rows.size}",
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            stringResource(hintOf(kind)),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Row ids are used as LazyColumn keys, which must be unique across the whole list.
                // Resolving only opens the dialog, and dismissing is handled by DismissRowAction
                // with the shared report state.
                items(rows, key = { it.id }) { row ->
                    ReportRow(row,
                        onResolve = { completingRow = row },
                        onDismiss = DismissRowAction(scope, api, reportId, row, reportState, onChanged),
                    )
                }
            }
        }
    }
}

// Replaces the row by id, recounts the open rows and notifies the caller.
internal fun applyImportReport(
    scope: CoroutineScope,
    report: MutableState<ImportReport?>,
    onChanged: suspend () -> Unit,
    row: ImportReportRow,
) {
    // Does nothing if the report has not loaded. A row whose id is not in the list leaves the rows
    // unchanged, but open is still recounted.
    val current = report.value ?: return
    val rows = current.rows.map { if (it.id == row.id) row else it }
    // open is recomputed from the new rows instead of adjusted. Three open rows with one replaced
    // by a resolved copy give open = 2.
    report.value = current.copy(rows = rows, open = rows.count { it.status == "open" })
    // onChanged runs in its own coroutine and is not awaited, so the local update shows first.
    scope.launch { onChanged() }
}

/**
 * Display order of the groups, and the only kinds the screen renders.
 */
private val ORDER = listOf("incomplete", "union_limit", "not_imported", "same_sex_union", "extra_parents")

/**
 * Any kind not matched falls to the extra_parents title. hintOf below follows the same rule.
 */
private fun titleOf(kind: String) = when (kind) {
    "incomplete" -> R.string.import_kind_incomplete
    "union_limit" -> R.string.import_kind_union_limit
    "not_imported" -> R.string.import_kind_not_imported
    "same_sex_union" -> R.string.import_kind_same_sex
    else -> R.string.import_kind_extra_parents
}
private fun hintOf(kind: String) = when (kind) {
    "incomplete" -> R.string.import_hint_incomplete
    "union_limit" -> R.string.import_hint_union_limit
    "not_imported" -> R.string.import_hint_not_imported
    "same_sex_union" -> R.string.import_hint_same_sex
    else -> R.string.import_hint_extra_parents
}

/**
 * Takes the last non-blank trimmed surname and the trimmed given name, joined by a space. Surnames
 * [" Ivanova ", "", "Petrova"] with given " Anna " give "Anna Petrova". A null person or an empty
 * result returns fallback.
 */
private fun personName(p: ImportRowPerson?, fallback: String): String {
    val surname = p?.surnames?.map { it.trim() }?.filter { it.isNotEmpty() }?.lastOrNull() ?: ""
    val given = p?.givenName?.trim() ?: ""
    val joined = listOf(given, surname).filter { it.isNotEmpty() }.joinToString(" ")
    return joined.ifEmpty { fallback }
}

@Composable
internal fun ReportRow(row: ImportReportRow, onResolve: () -> Unit, onDismiss: () -> Unit) {
    val d = row.payload.detail
    val open = row.status == "open"
    val noname = stringResource(R.string.import_no_name_person)
    // The union_limit title falls back to the unknown-surname text when there is no partner. Every
    // kind other than union_limit and same_sex_union is titled by the person's name.
    val title = when (row.kind) {
        "union_limit" -> stringResource(R.string.import_pair, d.name(d.hub),
            d.partner?.let(d::name) ?: stringResource(R.string.unknown_surname))
        "same_sex_union" -> d.list(d.partners)
        else -> personName(row.payload.person, noname)
    }
    // For incomplete rows, the parent family and spouse families are looked up in d.names. Ids
    // without a name are skipped, and the pieces are joined with " · ", so the subtitle can be
    // empty.
    val sub = when (row.kind) {
        "incomplete" -> buildList {
            d.parentFam?.let(d.names::get)?.let { add(stringResource(R.string.import_sub_parents, it)) }
            d.spouseFams.map(d.names::get).filterNotNull()
                .takeIf { it.isNotEmpty() }?.let { add(stringResource(R.string.import_sub_family, it.joinToString("; "))) }
        }.joinToString(" · ")
        "union_limit", "same_sex_union" -> d.list(d.children).let { children ->
            if (children.isEmpty()) stringResource(R.string.import_sub_no_children)
            else stringResource(R.string.import_sub_children, children)
        }
        "not_imported" -> stringResource(R.string.import_sub_family, d.name(d.fam))
        "extra_parents" -> stringResource(R.string.import_sub_extra_parents, d.name(d.famWon), d.name(d.famLost))
        else -> ""
    }
    // Rows that are not open are dimmed to 55% opacity.
    Column(
        Modifier
            .fillMaxWidth()
            .alpha(if (open) 1f else 0.55f)
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(10.dp))
            .padding(10.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each missing entry becomes a chip. "sex" gets the missing-sex label, and any
                    // other value gets the missing-name label.
                    if (row.kind == "incomplete") {
                        d.missing.forEach { miss ->
                            Text(
                                stringResource(
                                    if (miss == "sex") R.string.import_missing_sex else R.string.import_missing_name
                                ),
                                modifier = Modifier
                                    .background(MaterialTheme.colorScheme.errorContainer, RoundedCornerShape(999.dp))
                                    .padding(horizontal = 6.dp, vertical = 1.dp),
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                    Text(title, style = MaterialTheme.typography.titleSmall)
                }
                // An empty subtitle is not drawn at all, so no blank line is left.
                if (sub.isNotEmpty()) Text(
                    sub,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.width(8.dp))
            // Among rows that are not open, only "resolved" gets the resolved label. Any other
            // status is labelled dismissed.
            if (!open) {
                Text(
                    stringResource(
                        if (row.status == "resolved") R.string.import_row_resolved
                        else R.string.import_row_dismissed
                    ),
                    style = MaterialTheme.typography.labelSmall,
                )
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Only incomplete rows can be filled in. Every open row can be dismissed.
                    if (row.kind == "incomplete") {
                        Button(onClick = onResolve) { Text(stringResource(R.string.import_action_fill)) }
                    }
                    OutlinedButton(onClick = onDismiss) { Text(stringResource(R.string.import_action_dismiss)) }
                }
            }
        }
    }
}

/** Dialog for completing an incomplete person: surname, name, patronymic, sex. */
@Composable
private fun CompleteRowDialog(
    reportId: String,
    row: ImportReportRow,
    api: Api,
    onApply: (ImportReportRow) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val p = row.payload.person
    // Unlike personName, the field starts from the first surname entry, not the last.
    val surname = remember { mutableStateOf(p?.surnames?.firstOrNull() ?: "") }
    val givenName = remember { mutableStateOf(p?.givenName ?: "") }
    val patronymic = remember { mutableStateOf(p?.patronymic ?: "") }
    // Any sex value other than "male" or "female", including null, starts as empty, which keeps
    // the confirm button disabled until one is chosen.
    val sex = remember { mutableStateOf(p?.sex.takeIf { it == "male" || it == "female" } ?: "") }
    val busy = remember { mutableStateOf(false) }
    // Holds a string resource id for the error message, or null when there is no error.
    val errorState = remember { mutableStateOf<Int?>(null) }
    val error by errorState
    // Applying needs a chosen sex and a non-blank given name or surname. For example, sex "female"
    // with only a surname is enough.
    val canApply = sex.value.isNotEmpty() && (givenName.value.isNotBlank() || surname.value.isNotBlank())

    // The confirm button hands all field states, busy and errorState to completeRow in a
    // coroutine. The button stays disabled while busy is true or the input fails canApply.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = {
                    scope.launch { completeRow(api, reportId, row, busy, errorState, givenName, surname, patronymic, sex, p, onApply) }
                },
                enabled = canApply && !busy.value,
            ) { Text(stringResource(R.string.import_action_to_tree)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) } },
        title = { Text(stringResource(R.string.import_action_fill)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(value = surname.value, onValueChange = { surname.value = it },
                    modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.field_surname)) }, singleLine = true)
                OutlinedTextField(value = givenName.value, onValueChange = { givenName.value = it },
                    modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.field_given_name)) }, singleLine = true)
                OutlinedTextField(value = patronymic.value, onValueChange = { patronymic.value = it },
                    modifier = Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.field_patronymic)) }, singleLine = true)
                SexSegmented(sex.value, { sex.value = it })
                // The resource id is resolved to text at composition time.
                error?.let {
                    Text(stringResource(it), color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}
