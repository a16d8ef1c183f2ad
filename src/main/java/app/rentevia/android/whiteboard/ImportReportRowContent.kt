/*
 * Draws one import report row in a lazy list, looking the row up by index in the list given at
 * construction. Edit and delete actions are remembered so recomposition reuses them; only the
 * delete action gets the scope, api, report state and change callback.
 */
package app.rentevia.android.whiteboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.rentevia.android.core.Api
import app.rentevia.android.core.ImportReport
import app.rentevia.android.core.ImportReportRow

import kotlinx.coroutines.CoroutineScope

// Lazy list item content: draws one report row with remembered edit and delete actions.
class ImportReportRowContent(
    private val items: List<ImportReportRow>,
    private val scope: CoroutineScope,
    private val api: Api,
    private val reportId: String,
    private val editing: MutableState<ImportReportRow?>,
    private val report: MutableState<ImportReport?>,
    private val onChanged: suspend () -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val row = items[index]
        // Rebuilt only when the row changes.
        val onEdit = remember(row) { EditRowAction(row, editing) }
        // Recreated when any of these keys changes; report and onChanged are not keys.
        val onDelete = remember(scope, api, reportId, row) {
            DismissRowAction(scope, api, reportId, row, report, onChanged)
        }
        ReportRow(row, onEdit, onDelete)
    }
}
