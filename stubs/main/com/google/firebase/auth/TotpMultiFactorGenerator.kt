// Stands in for Firebase Authentication's TOTP second factor: TotpMultiFactorGenerator, TotpSecret, the
// assertions, and the MultiFactorResolver a sign-in throws when the account needs its code. Secrets and
// codes are made and checked by the stub server's identity part (RFC 6238).
package com.google.firebase.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task

object TotpMultiFactorGenerator {
    const val FACTOR_ID = "totp"

    @JvmStatic
    fun generateSecret(session: MultiFactorSession): Task<TotpSecret> = identityTask {
        TotpSecret(Identity.post("/mfa/totp/secret", idToken = session.user.idToken).text("secret")!!)
    }

    @JvmStatic
    fun getAssertionForEnrollment(secret: TotpSecret, oneTimePassword: String) =
        MultiFactorAssertion(secret, null, oneTimePassword)

    @JvmStatic
    fun getAssertionForSignIn(enrollmentId: String, oneTimePassword: String) =
        MultiFactorAssertion(null, enrollmentId, oneTimePassword)
}

class MultiFactorAssertion internal constructor(
    internal val secret: TotpSecret?,
    internal val factorUid: String?,
    internal val code: String,
) {
    val factorId: String get() = TotpMultiFactorGenerator.FACTOR_ID
}

class TotpSecret internal constructor(val sharedSecretKey: String) {

    fun generateQrCodeUrl(accountName: String, issuer: String): String =
        "otpauth://totp/${Uri.encode(issuer)}:${Uri.encode(accountName)}?secret=$sharedSecretKey" +
            "&issuer=${Uri.encode(issuer)}&algorithm=SHA1&digits=6&period=30"

    /** Hands the otpauth URL to an authenticator app, from the application's context as Firebase does. */
    fun openInOtpApp(qrCodeUri: String) {
        val app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
        runCatching {
            app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(qrCodeUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}

class MultiFactorResolver internal constructor(
    private val auth: FirebaseAuth,
    private val pending: String,
    val hints: List<MultiFactorInfo>,
) {
    fun resolveSignIn(assertion: MultiFactorAssertion): Task<AuthResult> = identityTask {
        auth.signIn(
            Identity.post("/mfa/verify", "mfa_pending" to pending, "factor_uid" to assertion.factorUid, "code" to assertion.code),
        )
    }
}
