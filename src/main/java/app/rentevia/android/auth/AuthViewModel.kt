package app.rentevia.android.auth

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.rentevia.android.AppContainer
import app.rentevia.android.R
import app.rentevia.android.RenteviaApp
import app.rentevia.android.core.ApiException
import app.rentevia.android.core.AuthTokenResp
import app.rentevia.android.core.BackupVerifyReq
import app.rentevia.android.core.Empty
import app.rentevia.android.core.LanguagePrefs
import app.rentevia.android.core.OkResp
import app.rentevia.android.core.SpaceChoice
import app.rentevia.android.core.TreeCache
import app.rentevia.android.core.defaultJson
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthMultiFactorException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.auth.MultiFactorResolver
import com.google.firebase.auth.TotpMultiFactorGenerator
import com.google.firebase.auth.TotpSecret
import io.ktor.client.call.body
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Firebase Authentication state and sign-in flows for the app.
 *
 * Genuine errors are surfaced into [errorMessage]; user cancellations of the
 * credential sheets are swallowed so they never show up as an auth error.
 */
class AuthViewModel(app: Application) : AndroidViewModel(app) {

    private val auth: FirebaseAuth = FirebaseAuth.getInstance()
    private val container: AppContainer = (app as RenteviaApp).container
    private val api = container.api
    private val passkey = PasskeyManager(app)

    /** The signed-in Firebase user, or null when signed out. */
    var user by mutableStateOf<FirebaseUser?>(auth.currentUser)
        private set

    var isAuthenticating by mutableStateOf(false)
        private set
    /**
     * The setter is public so the UI can dismiss a shown error.
     */
    var errorMessage by mutableStateOf<String?>(null)

    /**
     * Set when sign-in hits a second factor; the login screen then shows the
     * code entry and calls [resolveMfa]. Backup-code login never sets this.
     */
    var mfaResolver by mutableStateOf<MultiFactorResolver?>(null)
        private set

    /** Dev token that bypasses Firebase; empty means none. */
    private val devToken: String? = "".ifEmpty { null }

    /**
     * Keeps user in step with sign-in and sign-out events raised anywhere in the process.
     */
    private val authListener = FirebaseAuth.AuthStateListener { user = it.currentUser }

    init {
        auth.addAuthStateListener(authListener)

        // Finish sign-ins delivered through the OAuth bridge with a Firebase custom token.
        viewModelScope.launch {
            // Collects for the ViewModel's lifetime. Each emitted token starts its own
            // custom-token sign-in; a refusal shows its message.
            container.bridgeToken.collect(BridgeResultCollector(this@AuthViewModel))
        }
    }

    /**
     * With a dev token set, this reports signed in even when there is no Firebase user.
     */
    val isSignedIn: Boolean get() = devToken != null || user != null

    /** Fresh ID token for API calls, or null when signed out / unavailable.
     *  The dev token, when set, is returned as is. */
    suspend fun idToken(): String? {
        // The dev token short-circuits Firebase and is never refreshed.
        devToken?.let { return it }
        return try {
            // Passing false lets the SDK reuse its cached token until that token expires. Any
            // failure yields null rather than throwing.
            auth.currentUser?.getIdToken(false)?.await()?.token
        } catch (e: Exception) {
            null
        }
    }

    /** Force a fresh ID token, bypassing the SDK cache. */
    suspend fun forceRefreshToken() {
        if (devToken != null) return
        // Failures are ignored and the token is discarded. Callers read the refreshed token
        // through idToken.
        runCatching { auth.currentUser?.getIdToken(true)?.await() }
    }

    /** Email/password sign-in; a second-factor account surfaces [mfaResolver]. */
    suspend fun signInWithEmail(email: String, password: String) {
        errorMessage = null
        isAuthenticating = true
        try {
            // The email is trimmed but the password is not, because spaces in a password count.
            auth.signInWithEmailAndPassword(email.trim(), password).await()
        } catch (e: Exception) {
            handleSignInException(e)
        } finally {
            isAuthenticating = false
        }
    }

    suspend fun signInWithGoogle(context: Context) {
        errorMessage = null
        isAuthenticating = true
        try {
            // The Google ID token is requested for the web client ID, which is the audience
            // Firebase accepts.
            val webClientId = context.getString(R.string.default_web_client_id)
            val googleOption = GetSignInWithGoogleOption.Builder(webClientId).build()
            val request = GetCredentialRequest.Builder().addCredentialOption(googleOption).build()

            val result = CredentialManager.create(context).getCredential(context, request)
            val cred = result.credential
            // Only a Google ID token credential is accepted. Any other credential type becomes a
            // generic error.
            if (cred is CustomCredential &&
                cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                val google = GoogleIdTokenCredential.createFrom(cred.data)
                // Only the ID token is passed. The access token argument is null.
                auth.signInWithCredential(GoogleAuthProvider.getCredential(google.idToken, null))
                    .await()
            } else {
                errorMessage = str(R.string.err_generic)
            }
        } catch (e: GetCredentialCancellationException) {
            // User dismissed the sheet — not an error.
        } catch (e: Exception) {
            // Log the full exception and its cause; the user-facing message is generic.
            Log.e(
                "GoogleSignInDiag",
                "sign-in failed: ${e::class.qualifiedName}: ${e.message} | cause=${e.cause?.let { "${it::class.qualifiedName}: ${it.message}" }}",
                e,
            )
            // A Google account with a second factor also lands in the resolver through this path.
            handleSignInException(e)
        } finally {
            isAuthenticating = false
        }
    }

    /**
     * Open the backend-brokered sign-in for [provider] in a Custom Tab. The result
     * comes back through the bridge token flow and [completeBridgeSignIn].
     */
    fun signInWithBridge(provider: String, context: Context) {
        errorMessage = null
        val url = "${api.baseUrl}/v1/auth/oauth/$provider/start?platform=android"
        try {
            // No busy flag is set because the result arrives later through the bridge token flow,
            // not from this call.
            CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
        } catch (e: Exception) {
            errorMessage = e.message
        }
    }

    /** Exchange the bridge custom token for a signed-in Firebase session. */
    internal suspend fun completeBridgeSignIn(token: String) {
        // This sets the busy flag itself because it runs from the bridge collector, not from a UI
        // call.
        isAuthenticating = true
        try {
            auth.signInWithCustomToken(token).await()
            // The user is assigned directly, as well as through the listener, so state reflects
            // the sign-in as soon as the await returns.
            user = auth.currentUser
        } catch (e: Exception) {
            errorMessage = e.message
        } finally {
            isAuthenticating = false
        }
    }

    /** Backup-code login: the backend verifies the code together with the password
     *  and returns a Firebase custom token to sign in with. */
    suspend fun signInWithBackupCode(email: String, password: String, code: String) {
        errorMessage = null
        isAuthenticating = true
        try {
            val resp: AuthTokenResp =
                api.exec(HttpMethod.Post, "/v1/security/backup_codes/verify", BackupVerifyReq(email.trim(), password, code.trim())).body()
            auth.signInWithCustomToken(resp.token).await()
            user = auth.currentUser
        } catch (e: ApiException) {
            // A 429 means rate limiting. Any other API status is shown as wrong credentials, so
            // the message never reveals which field failed.
            errorMessage = str(if (e.status == 429) R.string.err_too_many else R.string.err_wrong_credentials)
        } catch (e: Exception) {
            errorMessage = e.message
        } finally {
            isAuthenticating = false
        }
    }

    /** Sign in with a passkey — the backend checks the assertion and returns a
     *  Firebase custom token, so this is passwordless. */
    suspend fun signInWithPasskey(activity: Context) {
        errorMessage = null
        isAuthenticating = true
        try {
            val begin: JsonObject =
                api.exec(HttpMethod.Post, "/v1/security/webauthn/auth/begin", Empty()).body()
            // The publicKey element is re-serialized to JSON text, which is the form passed to the
            // passkey authenticate call.
            val options = begin["publicKey"].toString()
            // A missing session field throws here. The catch below turns that into the generic
            // passkey error.
            val session = begin["session"]!!.jsonPrimitive.content
            val credential = passkey.authenticate(activity, options)
            val resp: AuthTokenResp = api.exec(
                HttpMethod.Post,
                "/v1/security/webauthn/auth/finish",
                TextContent(buildJsonObject {
                    put("session", session)
                    // The credential string is parsed so it is sent as a nested JSON object rather
                    // than as a quoted string.
                    put("credential", defaultJson.parseToJsonElement(credential))
                    // Sent as JSON text: ktor finds no serializer for the values of a JsonObject body.
                }.toString(), ContentType.Application.Json),
            ).body()
            auth.signInWithCustomToken(resp.token).await()
            user = auth.currentUser
        } catch (e: GetCredentialCancellationException) {
            // User dismissed the sheet — not an error.
        } catch (e: Exception) {
            Log.e("PasskeyDiag", "auth failed: ${e::class.qualifiedName}: ${e.message} | cause=${e.cause?.let { "${it::class.qualifiedName}: ${it.message}" }}", e)
            errorMessage = str(R.string.err_passkey)
        } finally {
            isAuthenticating = false
        }
    }

    /** Register a new passkey for the signed-in account. Returns true on save. */
    suspend fun registerPasskey(activity: Context, name: String): Boolean {
        errorMessage = null
        return try {
            val begin: JsonObject =
                api.exec(HttpMethod.Post, "/v1/security/webauthn/register/begin", Empty()).body()

            val options = begin["publicKey"].toString()
            val session = begin["session"]!!.jsonPrimitive.content
            val credential = passkey.register(activity, options)

            api.exec(HttpMethod.Post, "/v1/security/webauthn/register/finish", TextContent(buildJsonObject {
                put("session", session)
                put("credential", defaultJson.parseToJsonElement(credential))
                put("name", name)
            }.toString(), ContentType.Application.Json)).body<OkResp>()
            true
        } catch (e: CreateCredentialCancellationException) {
            false
        } catch (e: Exception) {
            Log.e("PasskeyDiag", "register failed: ${e::class.qualifiedName}: ${e.message} | cause=${e.cause?.let { "${it::class.qualifiedName}: ${it.message}" }}", e)
            errorMessage = str(R.string.err_passkey)
            false
        }
    }

    /** A TOTP-enrolled account throws FirebaseAuthMultiFactorException instead of
     *  signing in; stash the resolver so the login screen shows the code entry. */
    private fun handleSignInException(e: Exception) {
        val mfa = e as? FirebaseAuthMultiFactorException
        if (mfa != null) {
            // A second factor is not a failure, so any earlier error is cleared while the code
            // entry is shown.
            mfaResolver = mfa.resolver
            errorMessage = null
        } else {
            errorMessage = humanError(e)
        }
    }

    /** Complete sign-in with the TOTP code, using the TOTP hint or else the first one. */
    suspend fun resolveMfa(code: String) {
        val resolver = mfaResolver ?: return
        errorMessage = null
        isAuthenticating = true
        try {
            // Prefers the TOTP factor. If there is none, the first hint of any kind is used, and
            // its uid still goes into a TOTP assertion.
            val hint = resolver.hints.firstOrNull { it.factorId == "totp" }
                ?: resolver.hints.firstOrNull()
            if (hint == null) {
                errorMessage = str(R.string.err_generic)
                return
            }
            val assertion = TotpMultiFactorGenerator.getAssertionForSignIn(hint.uid, code.trim())
            resolver.resolveSignIn(assertion).await()
            user = auth.currentUser
            // The resolver is cleared only on success, so after a wrong code the user can retry
            // without signing in again.
            mfaResolver = null
        } catch (e: Exception) {
            // Every failure here, network errors included, is reported as a wrong code.
            errorMessage = str(R.string.err_mfa_wrong)
        } finally {
            isAuthenticating = false
        }
    }

    fun cancelMfa() {
        mfaResolver = null
        errorMessage = null
    }

    // --- TOTP enrollment ---
    fun totpEnrolled(): Boolean =
        auth.currentUser?.multiFactor?.enrolledFactors?.any { it.factorId == "totp" } == true

    /** Begin TOTP enrollment: returns (qrUrl, base32Secret) for display. */
    suspend fun startTotpEnroll(): Pair<String, String>? {
        errorMessage = null
        val u = auth.currentUser ?: return null
        return try {
            // The enrollment secret needs a fresh multi-factor session. It is kept in
            // pendingTotpSecret so finishTotpEnroll can confirm it.
            val session = u.multiFactor.session.await()
            val secret = TotpMultiFactorGenerator.generateSecret(session).await()
            pendingTotpSecret = secret
            // The account email labels the entry in the authenticator. A fixed label is used when
            // the account has none.
            val qr = secret.generateQrCodeUrl(u.email ?: "Leafbook", "Leafbook")
            qr to secret.sharedSecretKey
        } catch (e: Exception) {
            errorMessage = humanError(e)
            null
        }
    }

    /** Open the QR URL in an installed authenticator app; without a pending secret,
     *  fall back to a plain VIEW intent. */
    fun openTotpInApp(context: Context, qrUrl: String) {
        val secret = pendingTotpSecret
        if (secret != null) {
            secret.openInOtpApp(qrUrl)
        } else {
            runCatching {
                // runCatching swallows the failure when no app can handle the URL.
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(qrUrl)),
                )
            }
        }
    }

    private var pendingTotpSecret: TotpSecret? = null

    /** Confirm enrollment with a code from the authenticator app. */
    suspend fun finishTotpEnroll(code: String): Boolean {
        val u = auth.currentUser ?: return false
        // Enrollment can only be confirmed in the same ViewModel instance that ran
        // startTotpEnroll.
        val secret = pendingTotpSecret ?: return false
        return try {
            val assertion = TotpMultiFactorGenerator.getAssertionForEnrollment(secret, code.trim())
            u.multiFactor.enroll(assertion, "Authenticator app").await()
            // The secret is cleared only on success, so another code can be tried after a wrong
            // one.
            pendingTotpSecret = null
            true
        } catch (e: Exception) {
            errorMessage = str(R.string.err_mfa_wrong)
            false
        }
    }

    suspend fun disableTotp(): Boolean {
        val u = auth.currentUser ?: return false
        // With no TOTP factor enrolled there is nothing to remove, and that counts as success.
        val factor = u.multiFactor.enrolledFactors.firstOrNull { it.factorId == "totp" } ?: return true
        return try {
            u.multiFactor.unenroll(factor).await()
            true
        } catch (e: Exception) {
            errorMessage = humanError(e)
            false
        }
    }

    /**
     * Send a localized password-reset email to [email] via the backend rather than
     * Firebase's built-in sender. Returns true on success.
     */
    suspend fun sendPasswordReset(email: String): Boolean {
        errorMessage = null
        isAuthenticating = true
        return try {
            AuthEmails.reset(
                api = api,
                email = email,
                lang = letterLang(),
            )
            true
        } catch (e: Exception) {
            // If AuthEmails maps no resource for the error, the generic message is shown.
            errorMessage = AuthEmails.errorRes(e)?.let { str(it) }
                ?: str(R.string.err_generic)
            false
        } finally {
            isAuthenticating = false
        }
    }

    fun signOut() {
        // Firebase is signed out first. The local cache, space choice and API space scope are then
        // reset so later requests start unscoped.
        auth.signOut()
        user = null
        // Wipe the locally cached tree and space choice so no disk copy outlives the session.
        val appContext = getApplication<Application>()
        TreeCache.clear(appContext)
        SpaceChoice.forget(appContext)
        // With this cleared, requests made after sign-out are not tied to the previous space.
        api.spaceId = null
    }

    /** Delete the signed-in account on the backend (`DELETE /v1/me`), then sign out.
     *  Returns true on success. */
    suspend fun deleteAccount(): Boolean {
        return try {
            // The backend delete must succeed before the local sign-out. On failure the session
            // and caches are kept.
            api.delete("/v1/me")
            signOut()
            true
        } catch (e: Exception) {
            errorMessage = str(R.string.err_delete_account)
            false
        }
    }

    /** True when the account signs in with a password provider. */
    fun isPasswordProvider(): Boolean =
        auth.currentUser?.providerData?.any { it.providerId == "password" } == true

    /** Reauthenticate with the current password, then set a new one. Returns true on
     *  success; on failure sets [errorMessage] (e.g. wrong current password). */
    suspend fun changePassword(current: String, newPassword: String): Boolean {
        val u = auth.currentUser
        val email = u?.email
        if (u == null || email == null) {
            errorMessage = str(R.string.err_no_session)
            return false
        }
        return try {
            // Firebase rejects a password change on a stale login. Reauthenticating first avoids
            // ERROR_REQUIRES_RECENT_LOGIN.
            u.reauthenticate(EmailAuthProvider.getCredential(email, current)).await()
            u.updatePassword(newPassword).await()
            true
        } catch (e: Exception) {
            errorMessage = humanError(e)
            false
        }
    }

    /** Ask the backend to email a confirm link for [newEmail]. */
    suspend fun changeEmail(current: String, newEmail: String): Boolean {
        // This only checks that a session exists. The password sent to the backend is the caller's
        // current argument.
        if (auth.currentUser?.email == null) {
            errorMessage = str(R.string.err_no_session)
            return false
        }
        return try {
            AuthEmails.change(
                api = api,
                password = current,
                newEmail = newEmail,
                lang = letterLang(),
            )
            true
        } catch (e: Exception) {
            errorMessage = AuthEmails.errorRes(e)?.let { str(it) }
                ?: humanError(e)
            false
        }
    }

    /** Language code for backend-sent emails, taken from the in-app locale. */
    private fun letterLang(): String =
        AuthEmails.lang(str(R.string.letter_lang))

    override fun onCleared() {
        // The listener is removed here so the FirebaseAuth instance does not keep holding this
        // ViewModel.
        auth.removeAuthStateListener(authListener)
    }

    /** Map a Firebase error to a localized, human-readable message. Unknown errors
     *  fall back to a generic line. */
    fun humanError(e: Throwable): String {
        // Exceptions that are not Firebase auth exceptions have no code and map to the generic
        // message.
        val code = (e as? FirebaseAuthException)?.errorCode
        val res = when (code) {
            "ERROR_INVALID_CREDENTIAL" -> R.string.err_wrong_credentials
            "ERROR_WRONG_PASSWORD" -> R.string.err_wrong_credentials
            "ERROR_USER_NOT_FOUND" -> R.string.err_user_not_found
            "ERROR_USER_DISABLED" -> R.string.err_user_disabled
            "ERROR_INVALID_EMAIL" -> R.string.err_invalid_email
            "ERROR_EMAIL_ALREADY_IN_USE" -> R.string.err_email_in_use
            "ERROR_WEAK_PASSWORD" -> R.string.err_weak_password
            "ERROR_NETWORK_REQUEST_FAILED" -> R.string.err_network
            "ERROR_TOO_MANY_REQUESTS" -> R.string.err_too_many
            "ERROR_REQUIRES_RECENT_LOGIN" -> R.string.err_recent_login
            else -> R.string.err_generic
        }
        return str(res)
    }

    // Resolve against the in-app locale, not the system locale.
    internal fun str(resId: Int): String = LanguagePrefs
        .localized(getApplication()).getString(resId)
}
