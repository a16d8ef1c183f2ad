// Stands in for the app's server: the Rentevia API (/api), the sign-in service part (/identity)
// and the update server (/updat), one JDK HttpServer on 127.0.0.1 at a free port, in memory.
package stubs.backend

import app.rentevia.android.core.*
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.*
import java.security.MessageDigest
import java.util.concurrent.Executors
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.*

class Fail(val status: Int, val detail: String, val key: String = "detail") : Exception(detail)
fun fail(status: Int, detail: String): Nothing = throw Fail(status, detail)
class Raw(val status: Int, val bytes: ByteArray, val type: String = "application/json", val location: String? = null)
inline fun <reified T> js(v: T): String = defaultJson.encodeToString(v)
const val OK = """{"ok":true}"""

/** need: 0 open, 1 signed in, 2 signed in and a member of the X-Space-Id space. */
class Route(val method: String, val pattern: String, val need: Int, val h: Call.() -> Any)

class Call(val ex: HttpExchange, val path: String, val body: ByteArray, val s: StubServer) {
    val db get() = s.db
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    var args = emptyList<String>()
    var u: UserRow? = null
    var sp: SpaceRow? = null
    val user get() = u!!
    val uid get() = user.uid
    val space get() = sp!!
    val member get() = space.members[uid]!!
    fun header(n: String): String? = ex.requestHeaders.getFirst(n)
    val text get() = String(body, Charsets.UTF_8)
    val obj: JsonObject get() = defaultJson.parseToJsonElement(text).jsonObject
    fun str(k: String, o: JsonObject = obj) = o[k]?.jsonPrimitive?.contentOrNull
    inline fun <reified T> read(): T = defaultJson.decodeFromString(text)
    fun edit() { if (!Roles.canEdit(member.role)) fail(403, "forbidden") }
    fun person(id: String) = db.persons[id]?.takeIf { it.spaceId == space.id } ?: fail(404, "not_found")

    /** Bytes of the multipart part "file" (or the only part). */
    fun part(): ByteArray {
        val b = header("Content-Type")?.substringAfter("boundary=", "")?.trim('"') ?: ""
        if (b.isEmpty()) fail(400, "empty_file")
        val parts = String(body, Charsets.ISO_8859_1).split("--$b").drop(1).filter { "\r\n\r\n" in it }
        val p = parts.find { Regex("name=\"?file\"?").containsMatchIn(it.substringBefore("\r\n\r\n")) } ?: parts.firstOrNull() ?: fail(400, "empty_file")
        return p.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
    }
}

class StubServer {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port: Int get() = http.address.port
    val base get() = "http://127.0.0.1:$port"
    val apiBase get() = "$base/api"
    val identityUrl get() = "$base/identity"
    val latestUrl get() = "$base/updat/api/v1/apps/rentevia/latest"
    var db = Db(this)
        private set
    private class FailRule(val path: String, val method: String?, val status: Int, val detail: String, var times: Int)
    private val fails = mutableListOf<FailRule>()
    /** Account the OAuth bridge start signs in, unless the request names one with `as=`. */
    var oauthEmail: String? = Seed.EMAIL
    /** When set, the OAuth bridge start answers with this oauth_error. */
    var oauthError: String? = null
    var updatePackage = "app.rentevia.android"
    var updateVersionCode = 1
    var updateVersionName = "1.0"
    var updateBytes: ByteArray = apk(1)
    var updateSha256: String? = null
    var updatePublic = true
    private val routes = apiRoutes() + identityRoutes()

    fun start(): StubServer {
        Seed.fill(db)
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        http.createContext("/") { handle(it) }
        http.start()
        return this
    }
    fun stop() = http.stop(0)

    /** State back to the seed; failures and settings cleared. */
    fun reset() = synchronized(db) {
        db = Db(this).also { Seed.fill(it) }
        fails.clear(); oauthEmail = Seed.EMAIL; oauthError = null
        setUpdate(1, "1.0", apk(1))
    }

    /** The next [times] /api requests whose path starts with [path] (and [method], if given) answer [status]. */
    fun failNext(path: String, status: Int, detail: String = "test_failure", method: String? = null, times: Int = 1) =
        synchronized(db) { fails += FailRule(path, method, status, detail, times) }

    fun setUpdate(versionCode: Int, versionName: String = "$versionCode.0", bytes: ByteArray = apk(versionCode),
                                sha256: String? = null, packageName: String = "app.rentevia.android", public: Boolean = true) {
        updateVersionCode = versionCode; updateVersionName = versionName; updateBytes = bytes
        updateSha256 = sha256; updatePackage = packageName; updatePublic = public
    }
    private fun apk(v: Int) = ("PK\u0003\u0004rentevia-stub-build-$v").toByteArray() + ByteArray(2048) { (it * 31 + v).toByte() }

    fun idToken(email: String): String = synchronized(db) { db.token().also { db.idTokens[it] = db.user(email)!!.uid } }
    fun customToken(email: String): String = synchronized(db) { db.token().also { db.customTokens[it] = db.user(email)!!.uid } }
    fun totpCode(secret: String) = Totp.code(secret, System.currentTimeMillis() / 30_000)
    fun backupCodes(email: String): List<String> = synchronized(db) { genBackup(db.user(email)!!) }
    fun join(email: String, spaceId: String, role: String, personId: String? = null) =
        synchronized(db) { db.join(db.spaces[spaceId]!!, db.user(email)!!, role, personId) }

    /** A real HTTP call to /api as the account [email] (none when null) in [space]: status and body. */
    fun request(method: String, path: String, body: String? = null, email: String? = null, space: String? = null): Pair<Int, String> {
        val c = URL("$apiBase$path").openConnection() as HttpURLConnection
        // HttpURLConnection refuses PATCH as a request method, so a PATCH goes out as a POST that
        // carries X-HTTP-Method-Override; dispatch reads that header back as the method.
        if (method == "PATCH") { c.requestMethod = "POST"; c.setRequestProperty("X-HTTP-Method-Override", "PATCH") } else c.requestMethod = method
        email?.let { c.setRequestProperty("Authorization", "Bearer ${idToken(it)}") }
        space?.let { c.setRequestProperty("X-Space-Id", it) }
        if (body != null) {
            c.doOutput = true; c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = c.responseCode
        return code to ((if (code < 400) c.inputStream else c.errorStream)?.use { String(it.readBytes()) } ?: "")
    }

    private fun handle(ex: HttpExchange) {
        val r: Raw = try {
            val body = ex.requestBody.readBytes()
            synchronized(db) { dispatch(ex, body) }
        } catch (f: Fail) {
            Raw(f.status, """{"${f.key}":"${f.detail}"}""".toByteArray())
        } catch (e: SerializationException) {
            Raw(422, """{"detail":"bad_request"}""".toByteArray())
        } catch (e: IllegalArgumentException) {
            Raw(422, """{"detail":"bad_request"}""".toByteArray())
        }
        r.location?.let { ex.responseHeaders.add("Location", it) }
        ex.responseHeaders.add("Content-Type", r.type)
        ex.sendResponseHeaders(r.status, if (r.bytes.isEmpty()) -1 else r.bytes.size.toLong())
        ex.responseBody.use { it.write(r.bytes) }
    }

    private fun dispatch(ex: HttpExchange, body: ByteArray): Raw {
        val raw = ex.requestURI.rawPath
        // Any request that carries X-HTTP-Method-Override is routed by that header's value, not by
        // the HTTP verb it arrived with, so a POST with "PATCH" there matches only PATCH routes.
        val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod
        if (raw == "/updat/api/v1/apps/rentevia/latest") return Raw(200, buildJsonObject {
            put("packageName", updatePackage); put("versionCode", updateVersionCode); put("versionName", updateVersionName)
            put("url", "$base/updat/rentevia")
            if (updatePublic) put("downloadUrl", "$base/updat/files/rentevia-$updateVersionCode.apk")
            put("sha256", updateSha256 ?: sha256(updateBytes))
        }.toString().toByteArray())
        if (raw == "/updat/files/rentevia-$updateVersionCode.apk" && updatePublic)
            return Raw(200, updateBytes, "application/vnd.android.package-archive")
        if (raw.startsWith("/api/files/")) {
            val ph = db.photos[raw.removePrefix("/api/files/").removeSuffix(".jpg")] ?: fail(404, "not_found")
            return Raw(200, ph.bytes, if (ph.bytes.firstOrNull() == 0x89.toByte()) "image/png" else "image/jpeg")
        }
        val identity = raw.startsWith("/identity/")
        val path = if (identity) raw else if (raw.startsWith("/api/")) raw.removePrefix("/api") else fail(404, "not_found")
        if (!identity) fails.find { path.startsWith(it.path) && (it.method == null || it.method == method) }?.let {
            if (--it.times <= 0) fails.remove(it)
            fail(it.status, it.detail)
        }
        val c = Call(ex, path, body, this)
        val route = routes.firstOrNull { r -> r.method == method && match(path, r.pattern)?.also { c.args = it } != null }
            ?: fail(404, "not_found")
        if (route.need > 0) {
            val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            c.u = db.idTokens[bearer]?.let { db.users[it] }
                ?: if (identity) throw Fail(401, "ERROR_INVALID_CREDENTIAL", "error") else fail(401, "unauthorized")
        }
        if (route.need > 1) {
            val id = ex.requestHeaders.getFirst("X-Space-Id") ?: fail(400, "space_required")
            c.sp = db.spaces[id]?.takeIf { c.uid in it.members } ?: fail(403, "forbidden")
        }
        return when (val out = route.h(c)) {
            is Raw -> out
            else -> Raw(200, out.toString().toByteArray())
        }
    }

    private fun match(path: String, pattern: String): List<String>? {
        val a = path.trimEnd('/').split('/')
        val b = pattern.split('/')
        if (a.size != b.size) return null
        val out = mutableListOf<String>()
        for (i in a.indices) if (b[i] == "*") out += a[i] else if (a[i] != b[i]) return null
        return out
    }
}

fun sha256(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
