/*
 * Shows a feed of events fetched from /v1/events, with a toggle between the user's own or
 * decision-needing events and all events, and a banner counting pending decisions.
 * NotificationsScreen keeps its feed state in remembered MutableState objects and hands them to
 * loadEvents, which fills the list and pending count and sets the loading flag. The feed loads on
 * first composition and again after each sub-screen closes. Tapping a row with a crId or reportId
 * replaces the whole screen with CrDetailScreen or ImportReportScreen, and a toolbar button opens
 * CrListScreen the same way. EventRow renders each item, with eventText building its sentence from
 * the event kind.
 */
package app.rentevia.android.whiteboard

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.rentevia.android.R
import app.rentevia.android.core.Api
import app.rentevia.android.core.EventItem
import app.rentevia.android.core.EventsResp
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The events, pending and loading states are kept as MutableState holders, not only as delegates,
 * so that loadEvents and notificationsReloadAndLoad can write them directly. The `by` views below
 * read the same holders, so those writes recompose the screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsScreen(
    api: Api,
    reloadTree: suspend () -> Unit,
    onClose: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val eventsState = remember { mutableStateOf<List<EventItem>>(emptyList()) }
    val events by eventsState
    val pendingState = remember { mutableStateOf(0) }
    val pending by pendingState
    var mineOnly by remember { mutableStateOf(true) }
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    var detailCrId by remember { mutableStateOf<String?>(null) }
    var detailReportId by remember { mutableStateOf<String?>(null) }
    var showCrList by remember { mutableStateOf(false) }

    // Each call sets loading to true first, so the spinner replaces the list for the length of
    // every reload, not just the first one.
    suspend fun load() = loadEvents(loadingState, api, eventsState, pendingState)

    // This runs once, because its key never changes. It is declared before the early returns, so
    // it stays in composition while a sub-screen is shown, and returning to the feed does not
    // start it again.
    LaunchedEffect(Unit) { load() }

    // Sub-screens replace the feed while open; closing one reloads the events.
    detailCrId?.let { id ->
        CrDetailScreen(id, api, { load(); reloadTree() }) { detailCrId = null; scope.launch { load() } }
        // Returning here skips the Scaffold entirely. Because the checks run in this order, a set
        // detailCrId takes precedence over detailReportId, and both take precedence over
        // showCrList.
        return
    }
    detailReportId?.let { id ->
        ImportReportScreen(id, api, { load(); reloadTree() }) { detailReportId = null; scope.launch { load() } }
        return
    }
    // On close, the flag is cleared first so the feed renders, and the reload then runs in the
    // screen's scope.
    if (showCrList) { CrListScreen(api, reloadTree) { showCrList = false; scope.launch { load() } }; return }

    // needsDecision is a nullable Boolean, so null counts as not needing a decision. For example,
    // an event with mine=false and needsDecision=null is hidden in mine-only mode and shown in all
    // mode.
    val displayed = if (mineOnly) events.filter { it.mine || it.needsDecision == true } else events

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.notifications), fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.Filled.ArrowBack, stringResource(R.string.cancel))
                    }
                },
                actions = {
                    IconButton(onClick = { scope.launch { notificationsReloadAndLoad(reloadTree, api, loadingState, eventsState, pendingState) } }) {
                        // Unlike Refresh, this action passes the shared state holders to
                        // notificationsReloadAndLoad rather than calling load, so that function
                        // decides the order of the tree reload and the feed reload.
                        Icon(Icons.Filled.MarkEmailRead, stringResource(R.string.notif_read_all))
                    }
                    IconButton(onClick = { showCrList = true }) {
                        Icon(Icons.Filled.DoneAll, stringResource(R.string.tab_crs))
                    }
                    TextButton(onClick = { scope.launch { load(); reloadTree() } }) {
                        // Refresh reloads the feed and then the tree, one after the other in a
                        // single coroutine. Because loadEvents swallows ordinary failures,
                        // reloadTree still runs when the events request fails.
                        Text(stringResource(R.string.refresh))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    scrolledContainerColor = MaterialTheme.colorScheme.background
                )
            )
        }
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            SingleChoiceSegmentedButtonRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                // itemShape(index, count) gives the first of two buttons its rounded outer corners
                // on the start side; the second button, at index 1, gets them on the end side.
                SegmentedButton(
                    selected = mineOnly,
                    onClick = { mineOnly = true },
                    shape = SegmentedButtonDefaults.itemShape(0, 2)
                ) { Text(stringResource(R.string.notif_mine_only)) }
                SegmentedButton(
                    selected = !mineOnly,
                    onClick = { mineOnly = false },
                    shape = SegmentedButtonDefaults.itemShape(1, 2)
                ) { Text(stringResource(R.string.notif_all_events)) }
            }

            // The banner is hidden at zero, and a failed load also sets pending to zero.
            if (pending > 0) {
                Text(
                    text = stringResource(R.string.notif_pending, pending),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 14.sp
                )
            }

            when {
                // Loading is checked first, so during a reload the old list, which is still held
                // in events, is replaced by the spinner rather than shown.
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                // In mine-only mode this can show even when all mode has events, which is why the
                // second line depends on the mode.
                displayed.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(stringResource(R.string.notif_empty_title), fontWeight = FontWeight.SemiBold)
                        Text(
                            stringResource(if (mineOnly) R.string.notif_empty_mine else R.string.notif_empty_all),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                else -> LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(MaterialTheme.colorScheme.surface)
                ) {
                    items(displayed) { e ->
                        EventRow(e, onClick = {
                            when {
                                // crId is checked before reportId, so an event carrying both opens
                                // CrDetailScreen. An event with neither does nothing, and EventRow
                                // also leaves such rows non-clickable.
                                e.crId != null -> detailCrId = e.crId
                                e.reportId != null -> detailReportId = e.reportId
                            }
                        })
                    }
                }
            }
        }
    }
}

/**
 * The states are written in a fixed order: loading becomes true, then events and pending are set
 * together, then loading becomes false. The caller must pass the same holders the screen reads.
 */
suspend fun loadEvents(loading: MutableState<Boolean>, api: Api, events: MutableState<List<EventItem>>, pending: MutableState<Int>) {
    loading.value = true
    // Any request or decoding failure is swallowed: the feed then shows as empty with no
    // pending count, not as an error, and loading is still cleared. A cancellation (the sub-screen
    // whose onChanged ran this load closed) is rethrown, so it does not blank the feed.
    val r = runCatching { api.exec(HttpMethod.Get, "/v1/events").body<EventsResp>() }
        .onFailure { if (it is CancellationException) throw it }.getOrNull()
    // When the result is null, the list is reset to empty rather than kept, so a failed reload
    // clears events shown earlier.
    events.value = r?.events ?: emptyList()
    pending.value = r?.pendingDecisions ?: 0
    loading.value = false
}

@Composable
internal fun EventRow(e: EventItem, onClick: () -> Unit) {
    val ctx = LocalContext.current
    val urgent = e.needsDecision == true
    Column {
        // The row is clickable only when the event has a crId or reportId, so rows with no target
        // give no ripple and no tap feedback.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (e.crId != null || e.reportId != null) Modifier.clickable(onClick = onClick) else Modifier
                )
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all the width left over, which pushes the dot to
            // the end of the row.
            Column(Modifier.weight(1f)) {
                Text(eventText(ctx, e), color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp)
                // An urgent row shows the needs-decision label in the error colour in place of its
                // relative time.
                Text(
                    text = if (urgent) stringResource(R.string.notif_needs_decision) else relTime(e.createdAt),
                    color = if (urgent) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
            // Urgency outranks unread status. An urgent event shows only the error-coloured dot
            // even when it is unread, and a read, non-urgent event shows no dot at all.
            if (urgent) Dot(MaterialTheme.colorScheme.error)
            else if (e.unread) Dot(MaterialTheme.colorScheme.primary)
        }
        HorizontalDivider()
    }
}

@Composable
private fun Dot(color: androidx.compose.ui.graphics.Color) {
    // This draws an 8dp circle filled with the given colour.
    Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(color))
}

/**
 * Builds the row sentence from the event kind. Import and welcome events return early with their
 * own strings, and every other kind is rendered as actor, verb and optional target.
 */
private fun eventText(ctx: Context, e: EventItem): String {
    if (e.kind == "import") {
        val p = e.importPersons ?: 0
        val rows = e.reportRows ?: 0
        val open = e.reportOpen ?: 0
        // Null counts default to zero. For example, importPersons=3 with reportRows=0 gives
        // event_import with 3, while reportRows=5 and reportOpen=2 give event_import_with_report
        // with 3, 5 and 2.
        return if (rows > 0) ctx.getString(R.string.event_import_with_report, p, rows, open)
        else ctx.getString(R.string.event_import, p)
    }
    if (e.kind == "welcome") return ctx.getString(R.string.welcome_event)
    val who = e.actorName ?: ctx.getString(R.string.someone)
    // The target is appended as " — name", except for invite_accepted, which never gets one. For
    // example, a delete event with no actorName and targetName "X" gives the "someone" string,
    // then the delete verb, then " — X".
    val target = if (e.kind == "invite_accepted") "" else e.targetName?.let { " — $it" } ?: ""
    val verbRes = when (e.kind) {
        "create" -> R.string.verb_create
        "update" -> R.string.verb_update
        "relation_add" -> R.string.verb_relation_add
        "relation_del" -> R.string.verb_relation_del
        "delete" -> R.string.verb_delete
        "cr_open" -> R.string.verb_cr_open
        "cr_amended" -> R.string.verb_cr_amended
        "cr_apply" -> R.string.verb_cr_apply
        "cr_decline" -> R.string.verb_cr_decline
        "cr_expired" -> R.string.verb_cr_expired
        "cr_comment" -> R.string.verb_cr_comment
        "cr_withdrawn" -> R.string.verb_cr_withdrawn
        "invite_sent" -> R.string.verb_invite_sent
        "invite_accepted" -> R.string.verb_invite_accepted
        "cr_merged" -> R.string.verb_cr_apply
        else -> null
    }
    // A kind with no mapping falls back to the raw kind string; for example, kind "foo" by actor
    // "Ann" gives "Ann foo". The kind cr_merged reuses the verb for cr_apply.
    val verb = verbRes?.let { ctx.getString(it) } ?: e.kind
    return "$who $verb$target"
}
