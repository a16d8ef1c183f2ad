/*
 * Wraps a candidate and its shared context into a no-argument click callback that a row can pass
 * straight to clickable.
 */
package app.rentevia.android.whiteboard

import android.content.Context
import androidx.compose.runtime.MutableState
import app.rentevia.android.core.Api
import app.rentevia.android.core.ImportCandidate
import kotlinx.coroutines.CoroutineScope

/** Click handler for a candidate row: picks that candidate by its id. */
internal class PickCandidate(
    private val candidate: ImportCandidate,
    private val scope: CoroutineScope,
    private val api: Api,
    private val onDone: (String) -> Unit,
    private val ctx: Context,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>
) : () -> Unit {
    /**
     * Only the candidate's id goes to pick. Busy and error are passed as the MutableState holders
     * themselves, not their current values.
     */
    override fun invoke() { pick(scope, api, onDone, ctx, busy, error, candidate.id) }
}
