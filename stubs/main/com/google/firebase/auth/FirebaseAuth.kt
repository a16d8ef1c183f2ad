// Stands in for Firebase Authentication's entry points (com.google.firebase:firebase-auth is not served
// here): FirebaseAuth, its auth state listener, AuthResult, the credentials of EmailAuthProvider and
// GoogleAuthProvider, and the exceptions AuthViewModel reads. It holds no accounts: each sign-in asks the
// stub server's identity part through Identity.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    private val main = Handler(Looper.getMainLooper())

    /** Like Firebase, a new listener hears the current state once, on the main thread. */
    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        main.post { listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners -= listener
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        signInWithCredential(EmailAuthProvider.getCredential(email, password))

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> =
        identityTask { signIn(Identity.post(credential.signInPath, *credential.fields)) }

    fun signInWithCustomToken(token: String): Task<AuthResult> =
        identityTask { signIn(Identity.post("/signin/custom", "token" to token)) }

    /** Signs out at once; the server drops the ID token in the background. */
    fun signOut() {
        val token = currentUser?.idToken ?: return
        currentUser = null
        identityTask { Identity.post("/signout", idToken = token) }
        notifyListeners()
    }

    /** A session signs the user in; an account with a second factor answers with a pending sign-in. */
    internal fun signIn(answer: JsonObject): AuthResult {
        answer.text("mfa_pending")?.let { pending ->
            throw FirebaseAuthMultiFactorException(MultiFactorResolver(this, pending, factors(answer["hints"])))
        }
        val user = FirebaseUser(answer)
        currentUser = user
        notifyListeners()
        return AuthResult(user)
    }

    private fun notifyListeners() {
        main.post { listeners.forEach { it.onAuthStateChanged(this) } }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

/** What a sign-in or a reauthentication sends: the identity path and its JSON fields. */
open class AuthCredential internal constructor(
    val provider: String,
    internal val signInPath: String,
    internal vararg val fields: Pair<String, Any?>,
)

object EmailAuthProvider {
    @JvmStatic
    fun getCredential(email: String, password: String): AuthCredential =
        AuthCredential("password", "/signin/password", "email" to email, "password" to password)
}

object GoogleAuthProvider {
    /** Only the ID token is sent; the stand-in's server has no use for an access token. */
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential =
        AuthCredential("google.com", "/signin/google", "id_token" to idToken)
}

/** [errorCode] is one of Firebase's ERROR_* codes, as the identity part answers them. */
open class FirebaseAuthException(val errorCode: String, message: String) : Exception(message)

open class FirebaseAuthInvalidCredentialsException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthWeakPasswordException(errorCode: String, message: String) : FirebaseAuthInvalidCredentialsException(errorCode, message)

class FirebaseAuthInvalidUserException(errorCode: String, message: String) : FirebaseAuthException(errorCode, message)

class FirebaseAuthMultiFactorException internal constructor(val resolver: MultiFactorResolver) :
    FirebaseAuthException("ERROR_MULTI_FACTOR_AUTH_REQUIRED", "A second factor is required")
