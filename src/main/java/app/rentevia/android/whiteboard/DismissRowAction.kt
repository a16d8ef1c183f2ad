package app.rentevia.android.whiteboard

import androidx.compose.runtime.MutableState
import app.rentevia.android.core.Api
import app.rentevia.android.core.ImportReport
import app.rentevia.android.core.ImportReportRow
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Dismisses an incomplete row: the server returns the updated row, which is
 * applied to the local report. Any failure is ignored. */
internal class DismissRowAction(
    private val scope: CoroutineScope,
    private val api: Api,
    private val reportId: String,
    private val row: ImportReportRow,
    private val report: MutableState<ImportReport?>,
    private val onChanged: suspend () -> Unit,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Network, HTTP or decode failures give null and end the coroutine, leaving the local
            // report unchanged.
            val updated = runCatching {
                api.exec(HttpMethod.Post, "/v1/import/reports/$reportId/rows/${row.id}/dismiss", null)
                    .body<ImportReportRow>()
            }.getOrNull() ?: return@launch
            // The returned row is applied together with onChanged.
            applyImportReport(scope, report, onChanged, updated)
        }
    }
}
