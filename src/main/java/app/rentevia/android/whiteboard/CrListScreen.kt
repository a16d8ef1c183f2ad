/*
 * Lists the caller's change requests and swaps in the detail screen for the tapped one. A local
 * load fetches the list, marks loading around the request, and stores an empty list on any failure
 * other than cancellation. The detail screen gets two callbacks: one on change, which reloads the
 * list and then the tree, and one on close, which clears the selection and starts a fresh load.
 * While a detail is shown, the list's scaffold is not composed.
 */
package app.rentevia.android.whiteboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import app.rentevia.android.core.CrListItem
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

// CrListScreen — the caller's change requests; a tapped one opens CrDetailScreen.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CrListScreen(
    api: Api,
    reloadTree: suspend () -> Unit,
    onClose: () -> Unit
) {
    val scope = rememberCoroutineScope()
    var list by remember { mutableStateOf<List<CrListItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Non-null means the detail view is shown; a row tap sets it and the detail's close clears it.
    var detailCrId by remember { mutableStateOf<String?>(null) }

    // A failed request shows the empty list, as the notifications feed does. A load cancelled
    // with the detail that ran it (its onChanged) leaves the list to the load the close starts.
    suspend fun load() {
        // Set on every load, so a reload after closing a detail shows the spinner instead of the
        // old rows until the request ends.
        loading = true
        list = runCatching { api.exec(HttpMethod.Get, "/v1/change-requests/").body<List<CrListItem>>() }
            .onFailure { if (it is CancellationException) throw it }.getOrNull() ?: emptyList()
        loading = false
    }

    // Keyed on Unit, so it runs once when the screen enters composition. It sits above the early
    // return and stays composed while a detail is shown, so it does not run again on the way back.
    LaunchedEffect(Unit) { load() }

    // The change callback runs the list load before reloadTree, inside the detail's own coroutine.
    detailCrId?.let { id ->
        CrDetailScreen(id, api, { load(); reloadTree() }) { detailCrId = null; scope.launch { load() } }
        // Returning here skips the Scaffold, so the list is not drawn under the detail.
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.cr_list_title), fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.cancel))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    scrolledContainerColor = MaterialTheme.colorScheme.background
                )
            )
        }
    ) { pad ->
        when {
            // The spinner takes precedence over the list, so existing rows are hidden during every
            // reload.
            loading -> Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Reached both when there are no requests and after a failed load.
            list.isEmpty() -> Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.cr_list_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(pad)
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(MaterialTheme.colorScheme.surface)
            ) {
                // Rows are keyed by request id, so Compose ties each row to its request across
                // reloads.
                items(list, key = { it.id }) { cr -> CrRow(cr) { detailCrId = cr.id } }
            }
        }
    }
}

@Composable
private fun CrRow(cr: CrListItem, onClick: () -> Unit) {
    val ctx = LocalContext.current
    // Example: update and delete get their own labels, and any kind beginning with relation gets
    // the relation label. Any other kind is shown as its raw string.
    val kind = when (cr.kind) {
        "update" -> stringResource(R.string.cr_kind_update)
        "delete" -> stringResource(R.string.cr_kind_delete)
        else -> if (cr.kind.startsWith("relation")) stringResource(R.string.cr_kind_relation) else cr.kind
    }
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        // listOfNotNull drops a null target name, so the line then shows the kind alone without a
        // trailing dash.
        Text(listOfNotNull(kind, cr.targetName).joinToString(" — "), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // An empty relative time is turned into null so it is dropped together with its separator;
        // a null status or author is dropped the same way.
        Text(
            listOfNotNull(crStatusText(ctx, cr.status), cr.authorName, relTime(cr.createdAt).ifEmpty { null }).joinToString(" · "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
        // A decision awaited from the caller is flagged in the error color.
        if (cr.needsMyDecision) {
            Text(stringResource(R.string.cr_list_needs_decision), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
    }
    // A divider follows every row, the last one included.
    HorizontalDivider()
}
