/*
 * Reads the picked document's bytes and uploads them to the GEDCOM import endpoint, then puts the
 * returned left-out row count and candidates into the caller's Compose state. Server rejections
 * are mapped through importErr, and any other failure shows a generic read-failed message.
 */
package app.rentevia.android.whiteboard

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import app.rentevia.android.R
import app.rentevia.android.core.Api
import app.rentevia.android.core.ApiException
import app.rentevia.android.core.ImportCandidate
import app.rentevia.android.core.ImportResult
import kotlinx.coroutines.CancellationException

// Lit le fichier GEDCOM choisi via le picker et l'envoie sur /v1/import/gedcom.
// On mémorise le nombre de lignes laissées de côté et les candidats renvoyés.
internal suspend fun importFile(
  ctx: Context, uri: Uri, api: Api,
  busy: MutableState<Boolean>, error: MutableState<String?>,
  leftOut: MutableState<Int>, candidates: MutableState<List<ImportCandidate>>,
) {
  busy.value = true
  error.value = null
  try {
    // A null stream is thrown as an exception so that it lands in the generic catch and shows the
    // read-failed message.
    val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
      ?: throw IllegalStateException("read")
    val name = displayName(ctx, uri) ?: "import.ged"
    val res = api.uploadFile<ImportResult>("/v1/import/gedcom", bytes, name, "application/octet-stream")
    leftOut.value = res.report.rows
    candidates.value = res.candidates
  } catch (e: ApiException) {
    error.value = importErr(ctx, e)
  } catch (e: CancellationException) {
    // Cancellation is rethrown before the generic Exception catch, so a cancelled coroutine stops
    // instead of being reported as a read error.
    throw e
  } catch (_: Exception) {
    error.value = ctx.getString(R.string.import_read_failed)
  } finally {
    // Runs on every exit, including cancellation, so the busy flag is always cleared.
    busy.value = false
  }
}
