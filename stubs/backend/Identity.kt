// Stands in for the app's server: the sign-in service part (/identity, for the Firebase Auth stand-in)
// and the account security API (backup codes, WebAuthn passkeys, the OAuth bridge start).
package stubs.backend

import app.rentevia.android.core.*
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.security.*
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.*

const val RP_ID = "rentevia.app"
private val rnd = SecureRandom()
fun b64(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)
fun b64d(s: String): ByteArray = Base64.getUrlDecoder().decode(s.trim().trimEnd('=').replace('+', '-').replace('/', '_'))
private fun bytes(n: Int) = ByteArray(n).also { rnd.nextBytes(it) }
private fun idFail(code: String): Nothing = throw Fail(400, code, "error")
private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b)

/** RFC 6238 TOTP: HMAC-SHA1, 6 digits, 30 s steps, base32 secrets. */
object Totp {
    private const val A = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    fun decode(s: String): ByteArray {
        val out = ByteArrayOutputStream()
        var buf = 0; var bits = 0
        for (ch in s.uppercase().filter { it != '=' && it != ' ' }) {
            buf = (buf shl 5) or A.indexOf(ch).also { require(it >= 0) }; bits += 5
            if (bits >= 8) { out.write((buf shr (bits - 8)) and 0xff); bits -= 8; buf = buf and ((1 shl bits) - 1) }
        }
        return out.toByteArray()
    }
    fun code(secret: String, step: Long): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(decode(secret), "HmacSHA1")) }
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
        val o = h[h.size - 1].toInt() and 0xf
        val n = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
            ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
        return "%06d".format(n % 1_000_000)
    }
    fun verify(secret: String, code: String): Boolean {
        val t = System.currentTimeMillis() / 30_000
        return (-1..1).any { code(secret, t + it) == code.trim() }
    }
}

/** Minimal CBOR reader for attestation objects and COSE keys. */
private class Cbor(val b: ByteArray) {
    var i = 0
    private fun u(k: Int): Long { var v = 0L; repeat(k) { v = (v shl 8) or (b[i++].toLong() and 0xff) }; return v }
    fun read(): Any? {
        val ib = b[i++].toInt() and 0xff
        val ai = ib and 31
        val n = when (ai) { 24 -> u(1); 25 -> u(2); 26 -> u(4); 27 -> u(8); else -> ai.toLong() }.toInt()
        return when (ib shr 5) {
            0 -> n.toLong()
            1 -> -1L - n
            2 -> b.copyOfRange(i, i + n).also { i += n }
            3 -> String(b, i, n, Charsets.UTF_8).also { i += n }
            4 -> List(n) { read() }
            5 -> (0 until n).associate { read() to read() }
            else -> if (ai == 21) true else if (ai == 20) false else null
        }
    }
}

private fun keyOf(spki: ByteArray) = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))
private fun keyFromAttestation(att: ByteArray): java.security.PublicKey {
    val ad = (Cbor(att).read() as Map<*, *>)["authData"] as ByteArray
    // Only the attested-credential flag is checked in authData; its RP ID hash and user-present
    // flag are not compared, and the attestation statement is not verified, though a relying party
    // following WebAuthn checks the first two at registration.
    if (ad[32].toInt() and 0x40 == 0) fail(400, "invalid_attestation")
    val len = ((ad[53].toInt() and 0xff) shl 8) or (ad[54].toInt() and 0xff)
    val cose = Cbor(ad.copyOfRange(55 + len, ad.size)).read() as Map<*, *>
    val prefix = "3059301306072a8648ce3d020106082a8648ce3d03010703420004".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    return keyOf(prefix + cose[-2L] as ByteArray + cose[-3L] as ByteArray)
}

fun genBackup(u: UserRow): List<String> {
    val abc = "abcdefghjkmnpqrstuvwxyz23456789"
    val codes = List(10) { (1..8).map { abc[rnd.nextInt(abc.length)] }.joinToString("").chunked(4).joinToString("-") }
    u.backup.clear(); u.backup += codes; u.backupTotal = codes.size
    return codes
}

private fun factors(u: UserRow) = JsonArray(u.totp.map { f -> buildJsonObject { put("uid", f.uid); put("factor_id", "totp"); put("display_name", f.displayName) } })
private fun Call.session(u: UserRow, tok: String = db.token().also { db.idTokens[it] = u.uid }) = buildJsonObject {
    put("uid", u.uid); put("email", u.email); put("id_token", tok)
    putJsonArray("providers") { u.providers.ifEmpty { setOf("custom") }.forEach { add(it) } }
    put("mfa", factors(u))
}.toString()

/** Session, or the second-factor step when the account has TOTP. */
private fun Call.signedIn(u: UserRow): String {
    if (u.totp.isEmpty()) return session(u)
    val pending = db.token().also { db.mfaPending[it] = u.uid }
    return buildJsonObject { put("mfa_pending", pending); put("hints", factors(u)) }.toString()
}
private val Call.bearer get() = header("Authorization")!!.removePrefix("Bearer ")

private fun Call.clientData(resp: JsonObject, type: String, challenge: String): ByteArray {
    val raw = b64d(str("clientDataJSON", resp) ?: fail(400, "invalid_assertion"))
    val c = defaultJson.parseToJsonElement(String(raw)).jsonObject
    // Only the type and the challenge are compared; the origin field, which WebAuthn has the
    // relying party verify, is not read.
    if (str("type", c) != type || str("challenge", c)?.trimEnd('=') != challenge) fail(400, "invalid_assertion")
    return raw
}

private fun Call.beginSession(uid: String?): Pair<String, String> {
    val ch = b64(bytes(32)); val sid = db.token()
    db.wSessions[sid] = uid to ch
    return sid to ch
}

fun identityRoutes(): List<Route> = listOf(
    Route("POST", "/identity/signin/password", 0) {
        val email = str("email").orEmpty(); val pw = str("password").orEmpty()
        if (!email.contains('@')) idFail("ERROR_INVALID_EMAIL")
        val u = db.user(email) ?: idFail("ERROR_USER_NOT_FOUND")
        if (db.limited("pw:${u.uid}", 4, false)) idFail("ERROR_TOO_MANY_REQUESTS")
        if (u.password == null || u.password != pw) { db.limited("pw:${u.uid}", 4); idFail("ERROR_WRONG_PASSWORD") }
        db.hits.remove("pw:${u.uid}")
        signedIn(u)
    },
    Route("POST", "/identity/signin/custom", 0) {
        val uid = db.customTokens.remove(str("token")) ?: idFail("ERROR_INVALID_CUSTOM_TOKEN")
        session(db.users[uid] ?: idFail("ERROR_USER_NOT_FOUND"))
    },
    Route("POST", "/identity/signin/google", 0) {
        // The token's payload is decoded without checking its signature, audience, issuer or
        // expiry, all of which Google asks a backend to verify before trusting a Google ID token.
        val payload = runCatching { defaultJson.parseToJsonElement(String(b64d(str("id_token")!!.split('.')[1]))).jsonObject }
            .getOrNull() ?: idFail("ERROR_INVALID_CREDENTIAL")
        val email = str("email", payload) ?: idFail("ERROR_INVALID_CREDENTIAL")
        val u = db.user(email) ?: UserRow("u-g-${str("sub", payload) ?: db.token()}", email, null, str("name", payload) ?: email)
            .also { db.users[it.uid] = it }
        u.providers += "google.com"
        signedIn(u)
    },
    Route("POST", "/identity/mfa/verify", 0) {
        val u = db.mfaPending[str("mfa_pending")]?.let { db.users[it] } ?: idFail("ERROR_INVALID_CREDENTIAL")
        val f = u.totp.find { it.uid == str("factor_uid") } ?: idFail("ERROR_INVALID_VERIFICATION_CODE")
        if (!Totp.verify(f.secret, str("code").orEmpty())) idFail("ERROR_INVALID_VERIFICATION_CODE")
        db.mfaPending.remove(str("mfa_pending"))
        session(u)
    },
    Route("POST", "/identity/token", 1) { if (str("force") == "true") session(user) else session(user, bearer) },
    Route("POST", "/identity/reauthenticate", 1) {
        if (!str("email").orEmpty().equals(user.email, true) || user.password != str("password")) idFail("ERROR_WRONG_PASSWORD")
        session(user, bearer)
    },
    Route("POST", "/identity/password", 1) {
        val pw = str("password").orEmpty()
        if (pw.length < 6) idFail("ERROR_WEAK_PASSWORD")
        user.password = pw; user.providers += "password"
        session(user, bearer)
    },
    Route("POST", "/identity/mfa/totp/secret", 1) {
        val secret = (1..32).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"[rnd.nextInt(32)] }.joinToString("")
        buildJsonObject { put("secret", secret); put("account", user.email); put("issuer", "Rentevia") }.toString()
    },
    Route("POST", "/identity/mfa/totp/enroll", 1) {
        val secret = str("secret").orEmpty()
        if (runCatching { !Totp.verify(secret, str("code").orEmpty()) }.getOrDefault(true)) idFail("ERROR_INVALID_VERIFICATION_CODE")
        user.totp += Factor(db.id("f"), secret, str("display_name") ?: "Authenticator")
        session(user, bearer)
    },
    Route("POST", "/identity/mfa/unenroll", 1) { user.totp.removeAll { it.uid == str("factor_uid") }; session(user, bearer) },
    Route("POST", "/identity/signout", 1) { db.idTokens.remove(bearer); "{}" },

    Route("POST", "/v1/security/backup_codes/generate", 1) { js(BackupCodes(genBackup(user))) },
    Route("GET", "/v1/security/backup_codes/status", 1) { js(BackupStatus(user.backupTotal > 0, user.backup.size, user.backupTotal)) },
    Route("POST", "/v1/security/backup_codes/verify", 0) {
        val r = read<BackupVerifyReq>()
        val key = "backup:${r.email.trim().lowercase()}"
        if (db.limited(key, 4, false)) fail(429, "rate_limited")
        val u = db.user(r.email)
        val code = u?.backup?.find { it.replace("-", "") == r.code.trim().lowercase().replace("-", "") }
        if (u == null || u.password != r.password || code == null) {
            if (db.limited(key, 4)) fail(429, "rate_limited")
            fail(401, "invalid_credentials")
        }
        u.backup.remove(code); db.hits.remove(key)
        js(AuthTokenResp(s.customToken(u.email)))
    },
    Route("POST", "/v1/security/webauthn/register/begin", 1) {
        val (sid, ch) = beginSession(uid)
        buildJsonObject {
            putJsonObject("publicKey") {
                put("challenge", ch)
                putJsonObject("rp") { put("id", RP_ID); put("name", "Rentevia") }
                putJsonObject("user") { put("id", b64(uid.toByteArray())); put("name", user.email); put("displayName", user.name) }
                putJsonArray("pubKeyCredParams") { addJsonObject { put("type", "public-key"); put("alg", -7) } }
                put("timeout", 60000); put("attestation", "none")
                putJsonArray("excludeCredentials") { db.webauthn.values.filter { it.uid == uid }.forEach { addJsonObject { put("type", "public-key"); put("id", it.id) } } }
                putJsonObject("authenticatorSelection") { put("residentKey", "required"); put("userVerification", "preferred") }
            }
            put("session", sid)
        }.toString()
    },
    Route("POST", "/v1/security/webauthn/register/finish", 1) {
        val (owner, ch) = db.wSessions.remove(str("session")) ?: fail(400, "invalid_session")
        if (owner != uid) fail(400, "invalid_session")
        val cred = obj["credential"]!!.jsonObject
        val resp = cred["response"]!!.jsonObject
        clientData(resp, "webauthn.create", ch)
        val key = str("publicKey", resp)?.let { keyOf(b64d(it)) }
            ?: keyFromAttestation(b64d(str("attestationObject", resp) ?: fail(400, "invalid_attestation")))
        val id = str("rawId", cred) ?: str("id", cred)!!
        db.webauthn[id] = Cred(id, uid, key, str("name"), db.now())
        OK
    },
    Route("GET", "/v1/security/webauthn/credentials", 1) {
        js(db.webauthn.values.filter { it.uid == uid }.map { WebauthnCred(it.id, it.name, it.createdAt, it.lastUsedAt) })
    },
    Route("DELETE", "/v1/security/webauthn/credentials/*", 1) {
        db.webauthn[args[0]]?.takeIf { it.uid == uid } ?: fail(404, "not_found")
        db.webauthn.remove(args[0])
        OK
    },
    Route("POST", "/v1/security/webauthn/auth/begin", 0) {
        val (sid, ch) = beginSession(null)
        buildJsonObject {
            putJsonObject("publicKey") {
                put("challenge", ch); put("rpId", RP_ID); put("timeout", 60000); put("userVerification", "preferred")
                putJsonArray("allowCredentials") {}
            }
            put("session", sid)
        }.toString()
    },
    Route("POST", "/v1/security/webauthn/auth/finish", 0) {
        val (_, ch) = db.wSessions.remove(str("session")) ?: fail(400, "invalid_session")
        val cred = obj["credential"]!!.jsonObject
        val resp = cred["response"]!!.jsonObject
        val c = db.webauthn[str("rawId", cred) ?: str("id", cred)] ?: fail(400, "invalid_assertion")
        val cd = clientData(resp, "webauthn.get", ch)
        val ad = b64d(str("authenticatorData", resp) ?: fail(400, "invalid_assertion"))
        // Beyond the RP ID hash and the ES256 signature over authData plus the clientData hash,
        // the user-present flag and the signature counter that WebAuthn has the relying party
        // check are not read.
        val ok = ad.size >= 37 && ad.copyOf(32).contentEquals(sha(RP_ID.toByteArray())) && runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(c.key); update(ad); update(sha(cd)); verify(b64d(str("signature", resp)!!))
            }
        }.getOrDefault(false)
        val handle = str("userHandle", resp)?.takeIf { it.isNotEmpty() }
        if (!ok || handle != null && String(b64d(handle)) != c.uid) fail(400, "invalid_assertion")
        c.lastUsedAt = db.now()
        js(AuthTokenResp(db.token().also { db.customTokens[it] = c.uid }))
    },
    Route("GET", "/v1/auth/oauth/*/start", 0) {
        val u = (query["as"] ?: s.oauthEmail)?.let { db.user(it) }
        val q = when {
            args[0] !in setOf("x", "twitter", "bluesky", "apple", "vk", "yandex") -> "oauth_error=unknown_provider"
            s.oauthError != null -> "oauth_error=" + URLEncoder.encode(s.oauthError, "UTF-8")
            u == null -> "oauth_error=no_account"
            u.totp.isNotEmpty() -> "oauth_error=mfa_required"
            else -> "token=" + db.token().also { db.customTokens[it] = u.uid }
        }
        Raw(302, ByteArray(0), "text/plain", "rentevia://auth?$q")
    },
)
