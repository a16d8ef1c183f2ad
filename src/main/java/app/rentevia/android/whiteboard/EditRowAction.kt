package app.rentevia.android.whiteboard

import androidx.compose.runtime.MutableState
import app.rentevia.android.core.ImportReportRow

/** Marks [row] as the row being edited. */
internal class EditRowAction(
    private val row: ImportReportRow,
    private val editing: MutableState<ImportReportRow?>,
) : () -> Unit {
    override fun invoke() {
        // Replaces any row already being edited, so one row edits at once.
        editing.value = row
    }
}
