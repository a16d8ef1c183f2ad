// Stands in for the device's credential service behind android.credentials.CredentialManager, which
// androidx.credentials calls on API 34+: the Google account picker (a GoogleIdTokenCredential for the
// first Google account in AccountManager, as an unsigned JWT the stub server's identity part reads) and
// the passkey authenticator (a real P-256 key pair per passkey: registering returns the public key,
// signing in signs with the private one). Plugged in as a Robolectric shadow:
// @Config(shadows = [DeviceCredentials::class]). Passkeys are kept in memory; the newest that fits signs.
package stubs.device

import android.accounts.AccountManager
import android.content.Context
import android.credentials.CreateCredentialException
import android.credentials.CreateCredentialRequest
import android.credentials.CreateCredentialResponse
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.OutcomeReceiver
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.PublicKeyCredential
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(value = CredentialManager::class, minSdk = 34)
class DeviceCredentials {

    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancel: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        // Only the first credential option is read and any others are ignored, whereas the
        // system's Credential Manager offers every option in the request; the cancellation signal
        // is never checked either.
        val option = request.credentialOptions.first()
        val data = option.credentialRetrievalData
        val answer = runCatching {
            val credential = if (option.type == PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL) {
                PublicKeyCredential(authenticate(JSONObject(data.getString(REQUEST_JSON)!!)))
            } else {
                googleAccount(context, GetSignInWithGoogleOption.createFrom(data).serverClientId)
            }
            GetCredentialResponse(Credential(credential.type, credential.data))
        }
        // The answer arrives later, as the system service's does.
        main.post {
            executor.execute {
                answer.fold(callback::onResult) {
                    callback.onError(it as? GetCredentialException ?: GetCredentialException(GetCredentialException.TYPE_UNKNOWN, it.toString()))
                }
            }
        }
    }

    @Implementation
    fun createCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancel: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<CreateCredentialResponse, CreateCredentialException>,
    ) {
        val answer = runCatching {
            // Every create request is treated as a passkey registration: a password save request,
            // which the real Credential Manager accepts, has no request JSON here, so it fails
            // with TYPE_UNKNOWN.
            CreateCredentialResponse(CreatePublicKeyCredentialResponse(register(JSONObject(request.credentialData.getString(REQUEST_JSON)!!))).data)
        }
        main.post {
            executor.execute {
                answer.fold(callback::onResult) { callback.onError(CreateCredentialException(CreateCredentialException.TYPE_UNKNOWN, it.toString())) }
            }
        }
    }

    private val main = Handler(Looper.getMainLooper())

    private class Passkey(val id: ByteArray, val rpId: String, val userHandle: String, val keys: KeyPair) {
        var signCount = 0
    }

    companion object {
        private const val REQUEST_JSON = "androidx.credentials.BUNDLE_KEY_REQUEST_JSON"
        private val passkeys = mutableListOf<Passkey>()

        @Resetter
        @JvmStatic
        fun reset() = synchronized(passkeys) { passkeys.clear() }

        private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

        /** The picker's choice: the first Google account on the device, or none to pick. */
        private fun googleAccount(context: Context, audience: String): GoogleIdTokenCredential {
            // No picker is shown and the first Google account is taken at once, where the real
            // Google sign-in lets the user choose an account.
            val email = AccountManager.get(context).getAccountsByType("com.google").firstOrNull()?.name
                ?: throw GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no Google account on the device")
            val name = email.substringBefore('@')
            // The token is unsigned (alg none and an empty signature part), unlike Google's ID
            // tokens, which are signed and can be checked against Google's public keys.
            val header = JSONObject().put("alg", "none").put("typ", "JWT")
            val payload = JSONObject().put("iss", "https://accounts.google.com").put("aud", audience)
                .put("sub", UUID.nameUUIDFromBytes(email.toByteArray()).toString()).put("email", email).put("name", name)
            val token = b64(header.toString().toByteArray()) + "." + b64(payload.toString().toByteArray()) + "."
            return GoogleIdTokenCredential.Builder().setId(email).setIdToken(token).setDisplayName(name).build()
        }

        /**
         * The origin is https plus the rp id, while a native app's passkey call through Credential
         * Manager reports an android:apk-key-hash origin.
         */
        private fun clientData(type: String, challenge: String, rpId: String) = JSONObject()
            .put("type", type).put("challenge", challenge).put("origin", "https://$rpId").toString().toByteArray()

        /** Makes a passkey for the options' rp and user and answers with its attestation ("none"). */
        private fun register(options: JSONObject): String {
            // excludeCredentials is not read, so a new passkey is always made, even when the
            // options exclude one this stub already holds; a WebAuthn authenticator would refuse.
            val rpId = options.getJSONObject("rp").getString("id")
            val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            val passkey = Passkey(ByteArray(16).also { SecureRandom().nextBytes(it) }, rpId, options.getJSONObject("user").getString("id"), keys)
            val public = keys.public as ECPublicKey
            // COSE EC2 key {1: 2, 3: -7, -1: 1, -2: x, -3: y}.
            val cose = byteArrayOf(0xA5.toByte(), 0x01, 0x02, 0x03, 0x26, 0x20, 0x01, 0x21) + cborBytes(coord(public.w.affineX)) +
                byteArrayOf(0x22) + cborBytes(coord(public.w.affineY))
            val authData = sha256(rpId.toByteArray()) + byteArrayOf(0x45) + ByteArray(4) + ByteArray(16) +
                ByteBuffer.allocate(2).putShort(passkey.id.size.toShort()).array() + passkey.id + cose
            // CBOR {"fmt": "none", "attStmt": {}, "authData": authData}.
            val attestation = byteArrayOf(0xA3.toByte()) + cborText("fmt") + cborText("none") + cborText("attStmt") +
                byteArrayOf(0xA0.toByte()) + cborText("authData") + cborBytes(authData)
            synchronized(passkeys) { passkeys += passkey }
            return JSONObject().put("id", b64(passkey.id)).put("rawId", b64(passkey.id)).put("type", "public-key")
                .put("authenticatorAttachment", "platform").put("clientExtensionResults", JSONObject())
                .put(
                    "response",
                    JSONObject()
                        .put("clientDataJSON", b64(clientData("webauthn.create", options.getString("challenge"), rpId)))
                        .put("attestationObject", b64(attestation))
                        .put("authenticatorData", b64(authData))
                        .put("publicKey", b64(public.encoded))
                        .put("publicKeyAlgorithm", -7)
                        .put("transports", JSONArray().put("internal")),
                ).toString()
        }

        /** Signs the challenge with the newest passkey for the rp that the options allow. */
        private fun authenticate(options: JSONObject): String {
            val rpId = options.getString("rpId")
            val allowed = options.optJSONArray("allowCredentials")?.let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("id") } }
            val passkey = synchronized(passkeys) {
                passkeys.lastOrNull { it.rpId == rpId && (allowed.isNullOrEmpty() || b64(it.id) in allowed) }
            } ?: throw GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no passkey for $rpId")
            val authData = sha256(rpId.toByteArray()) + byteArrayOf(0x05) + ByteBuffer.allocate(4).putInt(++passkey.signCount).array()
            val client = clientData("webauthn.get", options.getString("challenge"), rpId)
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(passkey.keys.private)
                update(authData + sha256(client))
                sign()
            }
            return JSONObject().put("id", b64(passkey.id)).put("rawId", b64(passkey.id)).put("type", "public-key")
                .put("authenticatorAttachment", "platform").put("clientExtensionResults", JSONObject())
                .put(
                    "response",
                    JSONObject().put("clientDataJSON", b64(client)).put("authenticatorData", b64(authData))
                        .put("signature", b64(signature)).put("userHandle", passkey.userHandle),
                ).toString()
        }

        /** A curve coordinate as the 32 bytes COSE wants (BigInteger may add a sign byte or drop zeros). */
        private fun coord(v: java.math.BigInteger) = v.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }

        private fun cborText(s: String) = byteArrayOf((0x60 + s.length).toByte()) + s.toByteArray()

        private fun cborBytes(b: ByteArray): ByteArray = ByteArrayOutputStream().apply {
            when {
                b.size < 24 -> write(0x40 + b.size)
                b.size < 256 -> { write(0x58); write(b.size) }
                else -> { write(0x59); write(b.size shr 8); write(b.size and 0xFF) }
            }
            write(b)
        }.toByteArray()
    }
}
