/*
 * Shows one change request fetched by id and lets the viewer comment, vote up or down, withdraw
 * it, or amend an update draft in a bottom sheet. The loaded CrDetail lives in Compose state and
 * picks between the loading or retry view and the content. Each comment, vote or amend call swaps
 * in the detail the server returns, while withdraw refetches instead, and then onChanged runs so
 * the caller can refresh. One shared submitting flag disables the comment, vote and withdraw
 * controls while any of those requests runs. The amend sheet seeds its fields from the patch,
 * falls back to the target's current values, and sends a JSON payload built against the target.
 */
package app.rentevia.android.whiteboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.rentevia.android.R
import app.rentevia.android.core.Api
import app.rentevia.android.core.CrDetail
import app.rentevia.android.designkit.GroupCard
import app.rentevia.android.designkit.GroupDivider
import app.rentevia.android.designkit.SectionLabel

import io.ktor.client.call.body
import io.ktor.http.HttpMethod

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

// CrDetailScreen — change-request details: diff, reviewers, comments, vote/withdraw/amend.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CrDetailScreen(
    crId: String,
    api: Api,
    onChanged: suspend () -> Unit,
    onBack: () -> Unit,
) {
    // A Context is needed for string lookups that happen outside composition, in the helper
    // formatters and inside launched coroutines, where stringResource cannot be called.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Null means no detail has loaded yet, which selects the spinner or retry branch below instead
    // of the content.
    val crState = remember { mutableStateOf<CrDetail?>(null) }
    var cr by crState
    var comment by remember { mutableStateOf("") }
    // Shared by the comment, vote and withdraw actions, so only one of these requests can start
    // from the UI at a time.
    var submitting by remember { mutableStateOf(false) }
    var errorText by remember { mutableStateOf<String?>(null) }
    val loadFailedState = remember { mutableStateOf(false) }
    var loadFailed by loadFailedState
    // Only toggles whether AmendSheet is in composition, so the sheet's field state is rebuilt
    // from the current detail each time it opens.
    var showAmend by remember { mutableStateOf(false) }

    suspend fun load() = loadCrDetail(api, crId, crState, loadFailedState)
    // The caller's refresh after an action; its failure shows the load error and the action stands.
    suspend fun changed() = runCatching { onChanged() }.onFailure { errorText = ctx.getString(R.string.error_load_failed) }

    // Keyed on crId, so the fetch runs once per id rather than on every recomposition.
    LaunchedEffect(crId) { load() }

    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                title = {},
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    scrolledContainerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
    ) { padding ->
        val c = cr
        // Copying the state into a local val lets the null check smart-cast c for the rest of the
        // content branch.
        if (c == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                // loadFailed is only ever set while cr is null, so this choice is between a first
                // load still in flight and a first load that failed.
                if (loadFailed) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(stringResource(R.string.error_load_failed))
                        // Retry reuses load(), so loadFailed stays true and this button stays
                        // visible until a fetch succeeds.
                        Button(onClick = { scope.launch { load() } }) {
                            Text(stringResource(R.string.action_retry))
                        }
                    }
                } else CircularProgressIndicator()
            }
        } else {
            Column(
                Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Spacer(Modifier.height(8.dp))
                GroupCard {
                    LabeledRow(stringResource(R.string.cr_status), crStatusText(ctx, c.status))
                    c.authorName?.let { GroupDivider(); LabeledRow(stringResource(R.string.cr_author), it) }
                    c.target?.displayName?.let { GroupDivider(); LabeledRow(stringResource(R.string.cr_card), it) }
                    // The expiry row is shown only while the request is pending, even when
                    // expiresAt is present.
                    if (c.status == "pending") {
                        c.expiresAt?.let { GroupDivider(); LabeledRow(stringResource(R.string.cr_expires), relTime(it)) }
                    }
                }

                val patch = c.patch
                // A field-by-field diff is drawn only for an update with a non-empty patch. Any
                // other kind, or an update whose patch is null or empty, falls back to the summary
                // text, and nothing is drawn when the summary is also null or empty.
                if (c.kind == "update" && patch != null && patch.isNotEmpty()) {
                    SectionLabel(stringResource(R.string.cr_changes))
                    GroupCard {
                        // Sorting the keys gives a fixed row order whatever order the server's
                        // object uses. For example, keys sex and birth render birth first.
                        val keys = patch.keys.sorted()
                        keys.forEachIndexed { i, key ->
                            if (i > 0) GroupDivider()
                            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                                Text(crFieldLabel(ctx, key), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                    // The old value is looked up by the same key in before. When
                                    // before is null or lacks the key, jsonDisplay receives null
                                    // and decides what the struck-through side shows.
                                    Text(jsonDisplay(ctx, c.before?.get(key)), color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        textDecoration = androidx.compose.ui.text.style.TextDecoration.LineThrough)
                                    Text("→", color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    Text(jsonDisplay(ctx, patch[key]), color = MaterialTheme.colorScheme.onSurface)
                                }
                            }
                        }
                    }
                } else {
                    c.summary?.takeIf { it.isNotEmpty() }?.let {
                        SectionLabel(stringResource(R.string.cr_proposed))
                        GroupCard { Text(it, modifier = Modifier.padding(16.dp)) }
                    }
                }

                // Edit draft (author, update only): opens AmendSheet prefilled from the patch and the target.
                if (c.canWithdraw && c.kind == "update") {
                    OutlinedButton(
                        onClick = { showAmend = true },
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    ) { Text(stringResource(R.string.cr_edit_draft_action)) }
                }

                // The reviewers card is hidden when the list is empty, while the discussion card
                // below is always drawn so the comment box has a home.
                if (c.reviewers.isNotEmpty()) {
                    SectionLabel(stringResource(R.string.cr_reviewers))
                    GroupCard {
                        c.reviewers.forEachIndexed { i, r ->
                            if (i > 0) GroupDivider()
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top,
                            ) {
                                Text(r.name ?: "—")
                                // A reviewer with no recorded vote gets the localized awaiting
                                // text from voteBadge, and its color falls to onSurfaceVariant.
                                Text(voteBadge(ctx, r.vote), color = voteColor(r.vote))
                            }
                        }
                    }
                }

                SectionLabel(stringResource(R.string.cr_discussion))
                GroupCard {
                    c.comments.forEachIndexed { i, cm ->
                        if (i > 0) GroupDivider()
                        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                            Text(cm.authorName ?: "—", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // Vote events are stored as comments whose body is the direction. Only
                            // "up" renders as an up vote, and any other body renders as the down
                            // label in the error color.
                            if (cm.kind == "vote") {
                                val up = cm.body == "up"
                                Text(
                                    stringResource(if (up) R.string.cr_voted_up else R.string.cr_voted_down),
                                    color = if (up) okColor() else MaterialTheme.colorScheme.error,
                                )
                            } else Text(cm.body)
                        }
                    }
                    // New comments can be added only while the request is pending.
                    if (c.status == "pending") {
                        // The divider separates the composer from existing comments and is skipped
                        // when there are none, so no divider tops an empty card.
                        if (c.comments.isNotEmpty()) GroupDivider()
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            OutlinedTextField(
                                comment, { comment = it },
                                modifier = Modifier.weight(1f),
                                placeholder = { Text(stringResource(R.string.cr_add_comment_hint)) },
                                singleLine = true,
                            )
                            IconButton(
                                onClick = {
                                    scope.launch {
                                        // The text is trimmed and checked again inside the
                                        // coroutine, because the button's enabled state reflects
                                        // an earlier composition.
                                        val body = comment.trim()
                                        if (body.isEmpty()) return@launch
                                        // The flag is cleared after both the success and the
                                        // failure path, so it only covers the span of the request
                                        // and of onChanged.
                                        submitting = true
                                        runCatching { api.addCrComment(crId, body) }
                                            .onSuccess {
                                                comment = ""
                                                // The server answers with the full updated detail,
                                                // so assigning it shows the new comment without a
                                                // separate reload.
                                                cr = it
                                                // onChanged suspends in this same coroutine, so
                                                // submitting stays true until the caller's refresh
                                                // finishes.
                                                changed()
                                            }
                                            .onFailure { errorText = crErrorMessage(ctx, it) ?: ctx.getString(R.string.error_cr_voted) }
                                        submitting = false
                                    }
                                },
                                enabled = !submitting && comment.isNotBlank(),
                            ) { Icon(Icons.AutoMirrored.Filled.Send, null) }
                        }
                    }
                }

                // The server decides whether the vote buttons appear through canVote. The screen
                // does not look at reviewers or status itself.
                if (c.canVote) {
                    Row(
                        Modifier.fillMaxWidth().padding(top = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Button(
                            onClick = {
                                scope.launch {
                                    submitting = true
                                    // The direction strings sent here are the same values
                                    // voteBadge, voteColor and the vote comment rendering check
                                    // for.
                                    runCatching { api.voteCr(crId, "up") }
                                        .onSuccess { cr = it; changed() }
                                        .onFailure { errorText = crErrorMessage(ctx, it) ?: ctx.getString(R.string.error_cr_voted) }
                                    submitting = false
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !submitting,
                            colors = ButtonDefaults.buttonColors(containerColor = okColor()),
                        ) {
                            Icon(Icons.Filled.ThumbUp, null)
                            Spacer(Modifier.width(6.dp))
                            Text(stringResource(R.string.cr_vote_up))
                        }
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    submitting = true
                                    runCatching { api.voteCr(crId, "down") }
                                        .onSuccess { cr = it; changed() }
                                        .onFailure { errorText = crErrorMessage(ctx, it) ?: ctx.getString(R.string.error_cr_voted) }
                                    submitting = false
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !submitting,
                        ) {
                            Icon(Icons.Filled.ThumbDown, null)
                            Spacer(Modifier.width(6.dp))
                            Text(stringResource(R.string.cr_vote_down))
                        }
                    }
                }

                if (c.canWithdraw) {
                    Button(
                        onClick = {
                            scope.launch {
                                submitting = true
                                // The result of withdrawMyCr is not used. The screen calls load()
                                // to refetch, so status and the can-flags reflect the withdrawal.
                                runCatching { api.withdrawMyCr(crId) }
                                    .onSuccess { load(); changed() }
                                    .onFailure { errorText = crErrorMessage(ctx, it) ?: ctx.getString(R.string.err_withdraw) }
                                submitting = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        enabled = !submitting,
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    ) { Text(stringResource(R.string.cr_withdraw)) }
                }

                // An error from any action stays below the buttons until a later failure replaces
                // it.
                errorText?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                }
                Spacer(Modifier.height(24.dp))
            }

            // The sheet receives the snapshot c taken at this composition. onSaved is not a
            // suspend function, so it launches onChanged in the screen's scope after replacing cr.
            if (showAmend) {
                AmendSheet(
                    detail = c,
                    api = api,
                    onDismiss = { showAmend = false },
                    onSaved = { cr = it; scope.launch { changed() } },
                )
            }
        }
    }
}

// Keeps the last loaded detail on failure; only flags the error when nothing is shown yet.
suspend fun loadCrDetail(api: Api, crId: String, cr: MutableState<CrDetail?>, loadFailed: MutableState<Boolean>) {
    // Network errors and deserialization errors both land in onFailure, because runCatching
    // wraps the request and the body decode together.
    runCatching { api.exec(HttpMethod.Get, "/v1/change-requests/$crId").body<CrDetail>() }
        .onSuccess { cr.value = it; loadFailed.value = false }
        .onFailure { if (cr.value == null) loadFailed.value = true }
}

/**
 * Puts a muted label on the left and its value on the right, spread to the row's ends, for the
 * summary card.
 */
@Composable
private fun LabeledRow(label: String, value: String) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value)
    }
}

/**
 * A fixed green used for up votes and the up-vote button. It does not follow the theme's color
 * scheme.
 */
@Composable
private fun okColor() = androidx.compose.ui.graphics.Color(0xFF1F8A4C)

/**
 * Maps a vote string to a color. Null or any value other than "up" and "down" gets the muted
 * onSurfaceVariant.
 */
@Composable
private fun voteColor(vote: String?) = when (vote) {
    "up" -> okColor()
    "down" -> MaterialTheme.colorScheme.error
    else -> MaterialTheme.colorScheme.onSurfaceVariant
}

/**
 * Up and down votes become emoji, and anything else, including null, becomes the localized
 * awaiting text.
 */
private fun voteBadge(ctx: android.content.Context, v: String?): String = when (v) {
    "up" -> "👍"
    "down" -> "👎"
    else -> ctx.getString(R.string.cr_awaits)
}

// AmendSheet — editable copy of the person fields prefilled from patch+target.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AmendSheet(
    detail: CrDetail,
    api: Api,
    onDismiss: () -> Unit,
    onSaved: (CrDetail) -> Unit,
) {
    // skipPartiallyExpanded makes the sheet open straight to full height, which suits a long form.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // A null patch is treated as empty, so every field lookup below falls through to the target's
    // value.
    val patch = detail.patch ?: emptyMap()
    val target = detail.target

    // Each field uses the patch value first, then the target's current value, then a default. A
    // patch without given_name, for example, starts the field with target.givenName.
    var givenName by remember { mutableStateOf(patch["given_name"]?.pStr() ?: target?.givenName ?: "") }
    // A snapshot state list lets PersonFields add, edit and remove surname rows in place. An empty
    // seed still yields one blank row to type into.
    val surnames = remember {
        mutableStateListOf<String>().apply {
            val seed = patch["surnames"]?.pArr() ?: target?.surnames ?: emptyList()
            addAll(if (seed.isEmpty()) listOf("") else seed)
        }
    }
    var patronymic by remember { mutableStateOf(patch["patronymic"]?.pStr() ?: target?.patronymic ?: "") }
    // When neither source has a value, defaults apply: showPatronymic false, sex "unknown" and
    // isAlive true.
    var showPatronymic by remember { mutableStateOf(patch["show_patronymic"]?.pBool() ?: target?.showPatronymic ?: false) }
    var sex by remember { mutableStateOf(patch["sex"]?.pStr() ?: target?.sex ?: "unknown") }
    var isAlive by remember { mutableStateOf(patch["is_alive"]?.pBool() ?: target?.isAlive ?: true) }
    // Dates come from the patch through pDate, which reads either a plain string or an object's
    // display field. Otherwise the target's display text is used.
    var birth by remember { mutableStateOf(patch["birth"]?.pDate() ?: target?.birth?.display ?: "") }
    var death by remember { mutableStateOf(patch["death"]?.pDate() ?: target?.death?.display ?: "") }
    var notes by remember { mutableStateOf(patch["notes"]?.pStr() ?: target?.notes ?: "") }
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.cr_amend_action),
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                stringResource(R.string.cr_amend_warn),
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            PersonFields(
                surnames = surnames, given = givenName, onGiven = { givenName = it },
                patronymic = patronymic, onPatronymic = { patronymic = it },
                showPatronymic = showPatronymic, onShowPatronymic = { showPatronymic = it },
                sex = sex, onSex = { sex = it },
                alive = isAlive, onAlive = { isAlive = it },
                birthD = birth, onBirthD = { birth = it },
                deathD = death, onDeathD = { death = it },
                notes = notes, onNotes = { notes = it },
            )

            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.action_cancel))
                }
                Button(
                    onClick = {
                        scope.launch {
                            // Clearing the previous error first means only the outcome of this
                            // attempt is shown.
                            submitting = true; error = null
                            // given_name, surnames, show_patronymic and sex are sent only when
                            // they differ from the target. patronymic, notes, birth, death and
                            // is_alive are always sent, and a blank text field becomes JSON null.
                            val payload: JsonObject = buildJsonObject {
                                if (givenName.trim() != (target?.givenName ?: "")) put("given_name", JsonPrimitive(givenName.trim()))
                                // Rows are trimmed and blanks dropped before the comparison.
                                // Target surnames [A, B] and rows [A, " ", B] give [A, B], which
                                // is equal, so surnames is left out.
                                val list = surnames.map { it.trim() }.filter { it.isNotEmpty() }
                                if (list != (target?.surnames ?: emptyList<String>())) put("surnames", JsonArray(list.map(::JsonPrimitive)))
                                put("patronymic", if (patronymic.trim().isEmpty()) JsonNull else JsonPrimitive(patronymic.trim()))
                                if (showPatronymic != (target?.showPatronymic ?: false)) put("show_patronymic", JsonPrimitive(showPatronymic))
                                put("notes", if (notes.trim().isEmpty()) JsonNull else JsonPrimitive(notes.trim()))
                                if (sex != (target?.sex ?: "unknown")) put("sex", JsonPrimitive(sex))
                                put("birth", if (birth.trim().isEmpty()) JsonNull else JsonPrimitive(birth.trim()))
                                put("death", if (death.trim().isEmpty()) JsonNull else JsonPrimitive(death.trim()))
                                put("is_alive", JsonPrimitive(isAlive))
                            }
                            // The payload goes over as encoded JSON text. On success the updated
                            // detail reaches the screen through onSaved before the sheet is
                            // dismissed.
                            runCatching { api.patchMyCr(detail.id, jsonText(payload)) }
                                .onSuccess { onSaved(it); onDismiss() }
                                .onFailure { error = crErrorMessage(ctx, it) ?: ctx.getString(R.string.err_generic) }
                            submitting = false
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !submitting && givenName.isNotBlank() &&
                        (sex == "male" || sex == "female"),
                ) { Text(stringResource(R.string.action_save)) }
            }
        }
    }
}

/**
 * Encodes any JsonElement to compact JSON text with the default Json configuration.
 */
private fun jsonText(element: JsonElement): String = kotlinx.serialization.json.Json.encodeToString(JsonElement.serializer(), element)

/**
 * Returns content only for string primitives. Numbers, booleans, JSON null, arrays and objects all
 * give null, so the caller's fallback applies.
 */
private fun JsonElement.pStr() = (this as? JsonPrimitive)?.takeIf { it.isString }?.content
/**
 * Yields true or false when the primitive's content is a boolean literal. Other content and
 * non-primitives give null.
 */
private fun JsonElement.pBool() = (this as? JsonPrimitive)?.booleanOrNull
/**
 * Keeps the text of each primitive element of an array. JSON null elements and nested arrays or
 * objects are dropped, and a non-array gives null.
 */
private fun JsonElement.pArr() = (this as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
/**
 * Accepts a date either as an object carrying a display field or as a bare primitive. JSON null,
 * an object without display, and arrays all give null.
 */
private fun JsonElement.pDate() = when (this) {
    is JsonObject -> this["display"].let { (it as? JsonPrimitive)?.contentOrNull }
    is JsonPrimitive -> contentOrNull
    else -> null
}
