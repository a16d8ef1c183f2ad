/*
 * Renders one clickable row per import candidate in a lazy list. The list index selects the
 * candidate, and a click runs a remembered PickCandidate handler that calls pick with the shared
 * busy and error state. The row shows the name and birth year, followed by a divider.
 */
package app.rentevia.android.whiteboard

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.rentevia.android.R
import app.rentevia.android.core.Api
import app.rentevia.android.core.ImportCandidate
import kotlinx.coroutines.CoroutineScope

internal class ImportCandidateRow(
    private val items: List<ImportCandidate>,
    private val scope: CoroutineScope,
    private val api: Api,
    private val onDone: (String) -> Unit,
    private val ctx: Context,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>
) {
    @Composable
    operator fun invoke(_scope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws.
        val c = items[index]
        // The handler is rebuilt only when a key changes, such as a new candidate. Busy and error
        // are passed as state holders, so the handler keeps its current values without being a
        // key.
        val onClick = remember(scope, api, onDone, ctx, c) { PickCandidate(c, scope, api, onDone, ctx, busy, error) }
        // Reading busy.value here recomposes the row whenever busy changes, so every row ignores
        // taps while busy is true.
        Row(
            Modifier.fillMaxWidth().clickable(enabled = !busy.value, onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top,
        ) {
            // ifBlank also replaces whitespace-only names, such as "  ", with the fallback string.
            Text(c.displayName.ifBlank { stringResource(R.string.person_no_name) })
            // An empty birth year leaves out the second Text entirely, so no blank space is drawn.
            if (c.birthYear.isNotEmpty()) Text(c.birthYear, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        HorizontalDivider()
    }
}
