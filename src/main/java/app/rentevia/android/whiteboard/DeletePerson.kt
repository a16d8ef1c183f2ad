package app.rentevia.android.whiteboard

import android.content.Context
import androidx.compose.runtime.MutableState
import app.rentevia.android.R
import app.rentevia.android.core.Api
import app.rentevia.android.core.ApiException
import app.rentevia.android.core.DeleteResult
import app.rentevia.android.core.Person

/*
 * Deletes [person] with an X-If-Updated-At on its `updatedAt`. A "deleted" outcome
 * calls [onDeleted]; any other outcome notes that a change request was opened
 * (listing reviewers, if any). API errors are mapped to a note by status.
 *
 * Mutable Compose-state handles ([deleteNote]/[deleteReturns]/[deleting]) are
 * passed as MutableState<T>.
 */
suspend fun deletePerson(
    api: Api,
    personId: String,
    person: Person,
    onDeleted: () -> Unit,
    ctx: Context,
    deleteNote: MutableState<String?>,
    deleteReturns: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
) {
    try {
        // X-If-Updated-At sends the copy's updatedAt, so a server-side change since loading can be
        // refused; a 409 then shows the conflict note.
        val r: DeleteResult = api.deletePerson(personId, person.updatedAt)
        // Any outcome other than exactly "deleted" is treated as an opened change request.
        if (r.outcome == "deleted") onDeleted()
        else {
            // Reviewers are comma-joined, e.g. ["Ann", "Bo"] gives "Ann, Bo"; an empty list uses
            // the text without names.
            deleteNote.value =
                if (r.reviewers.isEmpty()) ctx.getString(R.string.delete_cr_opened)
                else ctx.getString(R.string.delete_cr_opened_rev, r.reviewers.joinToString(", "))
            // True marks the note as a change-request result; the error path below sets false.
            deleteReturns.value = true
            deleting.value = false
        }
    } catch (e: ApiException) {
        deleteNote.value =
            when (e.status) {
                // A 400 is read as the person still having children.
                400 -> ctx.getString(R.string.delete_has_children)
                409 -> ctx.getString(R.string.delete_conflict)
                else -> ctx.getString(R.string.err_api, e.status)
            }
        deleteReturns.value = false
        deleting.value = false
    }
}
