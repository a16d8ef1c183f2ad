/*
 * Shows a card's info screen. It fetches the card's history from the API for the given personId,
 * then renders one of three states: a spinner, an error message, or the author, pending-review
 * block and change list. Local state picks the branch. Tapping the pending review or a history row
 * stores a review id in openCr, which swaps the whole screen for CrDetailScreen until that
 * screen's back action clears it. reviewersText and absTime turn reviewer votes and timestamps
 * into display text.
 */
package app.rentevia.android.whiteboard

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.rentevia.android.R
import app.rentevia.android.core.Api
import app.rentevia.android.core.CardHistory
import app.rentevia.android.designkit.GroupCard
import app.rentevia.android.designkit.GroupDivider
import app.rentevia.android.designkit.SectionLabel
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException

/**
 * Formats instants in the device's default time zone, so an instant at 12:30 UTC appears as 15:30
 * in a UTC+3 zone. It is built once at file level and shared by every absTime call.
 */
private val historyFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault())

/** «Информация» о карточке: автор, на согласовании, история изменений. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CardInfoScreen(
    personId: String,
    api: Api,
    reloadTree: suspend () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Holds the last parsed history. A failed reload does not clear it, so loadFailed is checked
    // separately when choosing what to render.
    val data = remember { mutableStateOf<CardHistory?>(null) }
    val loading = remember { mutableStateOf(true) }
    val loadFailed = remember { mutableStateOf(false) }
    // Id of the review whose details replace this screen. Null means this screen itself is shown.
    val openCr = remember { mutableStateOf<String?>(null) }

    // Keyed on personId, so a new id reruns the request and brings the spinner back. Leaving
    // composition cancels the request.
    LaunchedEffect(personId) {
        loading.value = true
        // runCatching also catches coroutine cancellation, so the failure handler rethrows
        // CancellationException to let the effect end normally instead of marking the load as
        // failed. Any other error sets loadFailed.
        runCatching { data.value = api.exec(HttpMethod.Get, "/v1/persons/$personId/history").body<CardHistory>() }
            .onSuccess { loadFailed.value = false }
            .onFailure { if (it is CancellationException) throw it; loadFailed.value = true }
        // Reached after both success and failure, so the spinner always clears unless the
        // coroutine was cancelled.
        loading.value = false
    }

    val crId = openCr.value
    // The early return replaces the Scaffold with the detail screen. The effect above is still
    // called first, so it stays in composition and the loaded data survives. Returning clears
    // openCr and shows this screen again without a new request.
    if (crId != null) {
        CrDetailScreen(crId, api, reloadTree, onBack = { openCr.value = null })
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.card_info_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    scrolledContainerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
    ) { pad ->
        if (loading.value) {
            Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        } else if (data.value != null && !loadFailed.value) {
            // data.value was checked non-null just above in the same composition.
            val d = data.value!!
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(pad)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            ) {
                Spacer(Modifier.height(8.dp))
                GroupCard {
                    Column(Modifier.fillMaxWidth().padding(16.dp)) {
                        Text("${stringResource(R.string.card_info_author)} ${d.authorName ?: stringResource(R.string.card_info_author_unknown)}", fontSize = 14.sp)
                        // The reviewer line and the open-review button appear only while the card
                        // has a pending review id.
                        if (d.pendingCrId != null) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                "${stringResource(R.string.card_info_reviewers)} ${reviewersText(context, d)}",
                                fontSize = 13.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // Zero content padding lines the button text up with the text above
                            // it.
                            TextButton(
                                onClick = { openCr.value = d.pendingCrId },
                                contentPadding = PaddingValues(0.dp),
                            ) { Text(stringResource(R.string.card_info_open_cr)) }
                        }
                    }
                }
                SectionLabel(stringResource(R.string.card_info_history))
                // An empty history shows a placeholder text instead of an empty card.
                if (d.history.isEmpty()) {
                    Text(
                        stringResource(R.string.card_info_empty),
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    GroupCard {
                        // A divider goes before every row except the first, so n rows get n−1
                        // dividers.
                        d.history.forEachIndexed { index, item ->
                            if (index > 0) GroupDivider()
                            // Tapping anywhere on the row opens that entry's review.
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { openCr.value = item.crId }
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                            ) {
                                // Each changed field key is mapped to a label through crFieldLabel
                                // and the labels are joined with commas.
                                Text(
                                    "${stringResource(R.string.card_info_changed)} ${item.fields.joinToString(", ") { crFieldLabel(context, it) }}",
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    color = MaterialTheme.colorScheme.onSurface,
                                )
                                // A missing author falls back to the participant label. The time
                                // comes from absTime.
                                Text(
                                    "${item.authorName ?: stringResource(R.string.card_info_participant)} · ${absTime(item.at)}",
                                    fontSize = 12.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        } else {
            Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.card_info_load_failed), color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/**
 * Each reviewer gets a mark by vote: "up" gives a thumbs-up, "down" a thumbs-down, and any other
 * value an hourglass. A missing name uses the participant label. For example, A voting "up" plus
 * an unnamed reviewer with no vote gives "👍 A, ⏳ " followed by the participant label. No reviewers
 * makes the join empty, so the no-reviewers string is returned instead.
 */
private fun reviewersText(ctx: Context, d: CardHistory): String =
    d.reviewers.joinToString(", ") { r ->
        val mark = when (r.vote) {
            "up" -> "👍 "
            "down" -> "👎 "
            else -> "⏳ "
        }
        "$mark${r.name ?: ctx.getString(R.string.card_info_participant)}"
    }.ifEmpty { ctx.getString(R.string.card_info_no_reviewers) }

/**
 * Reformats an ISO-8601 instant string through historyFormatter. If parsing or formatting throws,
 * the raw string is returned unchanged, so a malformed timestamp is shown as-is rather than
 * failing the whole list.
 */
private fun absTime(iso: String): String =
    try {
        historyFormatter.format(Instant.parse(iso))
    } catch (e: Exception) {
        iso
    }
