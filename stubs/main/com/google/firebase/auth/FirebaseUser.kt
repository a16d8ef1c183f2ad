// Stands in for Firebase Authentication's FirebaseUser with its provider data, ID token and multi-factor
// parts, filled from the identity part's session {"uid","email","id_token","providers","mfa"}.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class FirebaseUser internal constructor(@Volatile private var session: JsonObject) {

    val uid: String get() = session.text("uid")!!
    val email: String? get() = session.text("email")
    internal val idToken: String get() = session.text("id_token")!!

    /**
     * Only the providers named in the session are listed, while the SDK's list also holds an entry
     * whose provider id is firebase.
     */
    val providerData: List<UserInfo>
        get() = (session["providers"] as? JsonArray)?.map { UserInfo(it.jsonPrimitive.content) } ?: emptyList()

    val multiFactor: MultiFactor = MultiFactor(this)

    /** Without [forceRefresh] the token in hand is returned, as the SDK reuses its cached token. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> =
        if (!forceRefresh) Tasks.forResult(GetTokenResult(idToken))
        else identityTask { update("/token", "force" to true); GetTokenResult(idToken) }

    fun reauthenticate(credential: AuthCredential): Task<Void?> =
        identityTask { update("/reauthenticate", *credential.fields); null }

    fun updatePassword(password: String): Task<Void?> =
        identityTask { update("/password", "password" to password); null }

    /** Calls the identity part as this user and keeps the session it answers. */
    internal fun update(path: String, vararg fields: Pair<String, Any?>) {
        session = Identity.post(path, *fields, idToken = idToken)
    }

    internal val enrolled: List<MultiFactorInfo> get() = factors(session["mfa"])
}

/**
 * Holds only the provider id, where the SDK's UserInfo also gives uid, email, display name and
 * more.
 */
class UserInfo internal constructor(val providerId: String)

class GetTokenResult internal constructor(val token: String?)

class MultiFactorInfo internal constructor(val uid: String, val factorId: String, val displayName: String?)

class MultiFactorSession internal constructor(internal val user: FirebaseUser)

class MultiFactor internal constructor(private val user: FirebaseUser) {

    val session: Task<MultiFactorSession> get() = Tasks.forResult(MultiFactorSession(user))

    val enrolledFactors: List<MultiFactorInfo> get() = user.enrolled

    fun enroll(assertion: MultiFactorAssertion, displayName: String?): Task<Void?> = identityTask {
        user.update(
            "/mfa/totp/enroll",
            "secret" to assertion.secret?.sharedSecretKey, "code" to assertion.code, "display_name" to displayName,
        )
        null
    }

    fun unenroll(factor: MultiFactorInfo): Task<Void?> =
        identityTask { user.update("/mfa/unenroll", "factor_uid" to factor.uid); null }
}
