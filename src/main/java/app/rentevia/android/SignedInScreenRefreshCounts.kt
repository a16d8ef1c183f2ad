/*
 * Invokes the given refreshCounts action once and suspends until it finishes.
 */
package app.rentevia.android

private suspend fun signedInScreenRefreshCounts(refreshCounts: suspend () -> Unit) {
    refreshCounts()
}
