/*
 * Wraps a suspending callback so callers invoke it like a function.
 */
package app.rentevia.android.whiteboard

private class CrDetailChangedAction(private val onChanged: suspend () -> Unit) {
    suspend operator fun invoke() = onChanged()
}
