package app.rentevia.android.auth

import app.rentevia.android.R

/**
 * The outcome of a sign-in round trip, as decoded from a `rentevia://auth`
 * deep link: a usable [Token], otherwise a [Refused] carrying the reason.
 */
sealed class BridgeResult {
    /** The token to pass to [AuthViewModel.completeBridgeSignIn]. */
    data class Token(val token: String) : BridgeResult()

    /** The flow was refused. [code] is the server's reason, or null if it sent none. */
    data class Refused(val code: String?) : BridgeResult() {
        /** The localized string resource describing why the sign-in was refused. */
        val message: Int
            get() = if (code == "mfa_required") R.string.err_oauth_mfa_required else R.string.err_oauth_failed
    }

    companion object {
        /**
         * Classifies deep-link parts, or returns null when the link is not the
         * rentevia auth link this decoder understands (so callers can ignore it).
         */
        fun parse(scheme: String?, host: String?, token: String?, error: String?): BridgeResult? =
            if (scheme != "rentevia" || host != "auth") {
                null
            } else if (!token.isNullOrEmpty()) {
                Token(token)
            } else {
                // error may be null, and then the message is the generic failure string.
                Refused(error)
            }
    }
}
