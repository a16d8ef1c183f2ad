package app.rentevia.android.whiteboard

import androidx.compose.runtime.MutableState
import app.rentevia.android.R
import app.rentevia.android.core.Api
import app.rentevia.android.core.ApiException
import app.rentevia.android.core.ImportReportRow
import app.rentevia.android.core.ImportRowFill
import app.rentevia.android.core.ImportRowPerson
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Completes an incomplete row by sending the [ImportRowFill] built from the
 * user's input and hands the server's updated [ImportReportRow] to [onDone].
 * The known limit errors from the server map to their own messages in [fail],
 * anything else to a generic one; [busy] is set while the request runs. */
internal suspend fun CoroutineScope.completeRow(
    api: Api,
    reportId: String,
    row: ImportReportRow,
    busy: MutableState<Boolean>,
    fail: MutableState<Int?>,
    given: MutableState<String>,
    surname: MutableState<String>,
    patronymic: MutableState<String>,
    sex: MutableState<String>,
    person: ImportRowPerson?,
    onDone: (ImportReportRow) -> Unit,
) {
    busy.value = true
    // Clear the previous error so a retry does not keep showing a stale message.
    fail.value = null
    // Blank fields are sent as null, or an empty surname list; the fourth field is true only when
    // a patronymic was typed.
    val body = ImportRowFill(
        given.value.trim().ifEmpty { null },
        surname.value.trim().let { if (it.isEmpty()) emptyList() else listOf(it) },
        patronymic.value.trim().ifEmpty { null },
        !patronymic.value.isBlank(),
        sex.value,
        // Carry over the person's dates, alive flag (alive when unknown) and notes.
        person?.birth,
        person?.death,
        person?.isAlive ?: true,
        person?.notes,
    )
    try {
        val updated: ImportReportRow = api.exec(
            HttpMethod.Post,
            "/v1/import/reports/${reportId}/rows/${row.id}/resolve",
            body,
        ).body()
        // An exception thrown by onDone is also caught and shows the generic error.
        onDone(updated)
    } catch (e: ApiException) {
        // A non-JSON body or one without "detail" gives null here, so the generic message is used.
        fail.value = when (
            runCatching { Json.parseToJsonElement(e.bodyText).jsonObject["detail"]?.jsonPrimitive?.content }.getOrNull()
        ) {
            "too_many_unions" -> R.string.import_err_union_limit
            "too_many_persons" -> R.string.import_err_persons_limit
            else -> R.string.import_err_add
        }
    } catch (_: Exception) {
        fail.value = R.string.import_err_add
    }
    // Reached after success and after either caught failure, so busy is cleared in those cases.
    busy.value = false
}
