/*
 * Invokes the given reload action and suspends until it completes.
 */
package app.rentevia.android

private suspend fun signedInScreenTitleReload(reload: suspend () -> Unit) {
    reload()
}
