/*
 * Runs the given auto-layout action with the mode passed in.
 */
package app.rentevia.android

private suspend fun signedInScreenTitleModeAutoLayout(
    autoLayout: suspend (String) -> Unit,
    mode: String
) {
    autoLayout(mode)
}
