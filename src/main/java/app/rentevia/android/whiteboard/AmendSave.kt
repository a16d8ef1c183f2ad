/*
 * Saves an amendment to a change request: amendSave builds a PersonUpdate from the form's Compose
 * state, sends it as a PATCH to the change request's path, and passes the returned CrDetail to
 * onAmended before calling onDismiss. Failures are turned into a message in error, and busy is
 * reset only on those failure paths.
 */
package app.rentevia.android.whiteboard

import app.rentevia.android.R
import app.rentevia.android.core.Api
import app.rentevia.android.core.ApiException
import app.rentevia.android.core.CrDetail
import app.rentevia.android.core.DateOut
import app.rentevia.android.core.PersonUpdate
import app.rentevia.android.core.inferPrecision
import io.ktor.client.call.body
import io.ktor.http.HttpMethod

// Сохранение исправления CR: PATCH с данными формы, затем обновление экрана и закрытие листа.
suspend fun amendSave(
    api: Api,
    cr: CrDetail,
    surnames: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    onAmended: (CrDetail) -> Unit,
    onDismiss: () -> Unit,
    ctx: android.content.Context,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    birthD: androidx.compose.runtime.MutableState<String>,
    deathD: androidx.compose.runtime.MutableState<String>,
    given: androidx.compose.runtime.MutableState<String>,
    patronymic: androidx.compose.runtime.MutableState<String>,
    showPatronymic: androidx.compose.runtime.MutableState<Boolean>,
    sex: androidx.compose.runtime.MutableState<String>,
    alive: androidx.compose.runtime.MutableState<Boolean>,
    notes: androidx.compose.runtime.MutableState<String>
) {
    // The error is cleared so that a message from an earlier attempt is not shown during this one.
    busy.value = true
    error.value = null

    // Each date is trimmed once and reused for both the emptiness check and the DateOut value, so
    // a blank field sends no date.
    val by = birthD.value.trim()
    val dy = deathD.value.trim()

    try {
        // Surnames are trimmed and blank entries dropped, so [" Ivanov", " "] sends ["Ivanov"].
        // The death date is sent as null whenever alive is true, even if the field holds text.
        val resp = api.exec(
            HttpMethod.Patch,
            "/v1/change-requests/" + cr.id,
            PersonUpdate(
                given.value,
                patronymic.value,
                showPatronymic.value,
                sex.value,
                alive.value,
                surnames.map { it.trim() }.filter { it.isNotEmpty() },
                if (by.isEmpty()) null else DateOut(inferPrecision(by), by),
                if (alive.value || dy.isEmpty()) null else DateOut(inferPrecision(dy), dy),
                notes.value,
            ),
        )
        onAmended(resp.body<CrDetail>())
        onDismiss()
    } catch (e: ApiException) {
        // The cr_not_update check must come before the plain 400 branch, which would otherwise
        // catch it first. Any other status shows err_api with its code.
        error.value = when {
            e.status == 403 -> ctx.getString(R.string.cr_amend_err_not_author)
            e.status == 400 && e.bodyText.contains("cr_not_update") ->
                ctx.getString(R.string.cr_amend_err_not_update)
            e.status == 400 -> ctx.getString(R.string.cr_amend_err_empty)
            else -> ctx.getString(R.string.err_api, e.status)
        }
        busy.value = false
    } catch (e: Exception) {
        error.value = e.message
        busy.value = false
    }
}
