/*
 * Routes each decoded sign-in result into the view model: a token completes the bridge sign-in,
 * while a refusal sets its localized error message.
 */
package app.rentevia.android.auth

import kotlinx.coroutines.flow.FlowCollector

internal class BridgeResultCollector(
    private val viewModel: AuthViewModel,
) : FlowCollector<BridgeResult> {

    override suspend fun emit(result: BridgeResult) {
        when (result) {
            is BridgeResult.Token -> viewModel.completeBridgeSignIn(result.token)
            is BridgeResult.Refused -> viewModel.errorMessage = viewModel.str(result.message)
        }
    }
}
