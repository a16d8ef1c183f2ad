// Stands in for the app's server (Rentevia API): its in-memory state and the rules that change it.
package stubs.backend

import app.rentevia.android.core.*
import java.security.PublicKey
import java.time.Instant
import kotlinx.serialization.json.*

class UserRow(val uid: String, var email: String, var password: String?, var name: String, var sex: String = "unknown") {
    val providers = linkedSetOf<String>()
    val totp = mutableListOf<Factor>()
    val backup = mutableListOf<String>()
    var backupTotal = 0
}
class Factor(val uid: String, val secret: String, val displayName: String)
class MemberRow(var role: String, var personId: String?)
class SpaceRow(val id: String, var name: String, val ownerUid: String, var lastChangeAt: String) {
    val members = linkedMapOf<String, MemberRow>()
    var layoutFormat: String? = null
}
class PersonRow(val id: String, val spaceId: String, val f: MutableMap<String, JsonElement>, val createdBy: String?, var updatedAt: String) {
    var inviteToken: String? = null
    var inviteStatus = "none"
    fun str(k: String) = (f[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
    val name: String get() = listOfNotNull(
        str("given_name"), str("patronymic").takeIf { (f["show_patronymic"] as? JsonPrimitive)?.booleanOrNull == true },
        (f["surnames"] as? JsonArray)?.lastOrNull()?.jsonPrimitive?.content,
    ).filter { it.isNotBlank() }.joinToString(" ").ifEmpty { "?" }
}
class UnionRow(val id: String, val spaceId: String, val a: String, val b: String, val type: String)
class FiliationRow(val id: String, val spaceId: String, val childId: String, var unionId: String?)
class CrRow(
    val id: String, val spaceId: String, val kind: String, val author: String, val personId: String,
    var patch: Map<String, JsonElement>?, var before: Map<String, JsonElement>?, val createdAt: String,
    val reviewers: LinkedHashMap<String, String?>, var status: String = "pending",
) {
    val comments = mutableListOf<CrComment>()
    var targetName = ""
    val expiresAt: String get() = Instant.parse(createdAt).plusSeconds(7 * 86400).toString()
}
class EventRow(
    val id: String, val spaceId: String, val kind: String, val actor: String?, val personId: String?, val targetName: String?,
    val at: String, val crId: String? = null, val crKind: String? = null, val reportId: String? = null, val importPersons: Int? = null,
) { val readBy = mutableSetOf<String>() }
class PhotoRow(val id: String, val personId: String, val bytes: ByteArray, var sortOrder: Int, var isMain: Boolean)
class ReportRow(val id: String, val spaceId: String, val persons: Int, val rows: MutableList<ImportReportRow>) {
    val ctx = hashMapOf<String, RowCtx>()
}
class RowCtx(val placeholders: List<String>)
class Mail(val to: String, val kind: String, val lang: String, val link: String)
class Cred(val id: String, val uid: String, val key: PublicKey, val name: String?, val createdAt: String) { var lastUsedAt: String? = null }

/** The whole server state; every handler runs under the server's lock. */
class Db(val srv: StubServer) {
    val users = linkedMapOf<String, UserRow>()
    val spaces = linkedMapOf<String, SpaceRow>()
    val persons = linkedMapOf<String, PersonRow>()
    val unions = linkedMapOf<String, UnionRow>()
    val filiations = linkedMapOf<String, FiliationRow>()
    val crs = linkedMapOf<String, CrRow>()
    val events = mutableListOf<EventRow>()
    val photos = linkedMapOf<String, PhotoRow>()
    val reports = linkedMapOf<String, ReportRow>()
    val webauthn = linkedMapOf<String, Cred>()
    val mails = mutableListOf<Mail>()
    val idTokens = hashMapOf<String, String>()
    val customTokens = hashMapOf<String, String>()
    val mfaPending = hashMapOf<String, String>()
    val wSessions = hashMapOf<String, Pair<String?, String>>()
    val emailChanges = hashMapOf<String, Pair<String, String>>()
    val hits = hashMapOf<String, MutableList<Long>>()
    private var seq = 0
    private var last = 0L
    /** Seeding runs "in the past": now() is shifted back by this many ms. */
    var shift = 0L

    fun id(prefix: String) = "$prefix-${++seq}"
    fun now(): String {
        val t = maxOf(System.currentTimeMillis() - shift, last + 1)
        last = t
        return Instant.ofEpochMilli(t).toString()
    }
    fun token() = java.util.UUID.randomUUID().toString().replace("-", "")
    fun user(email: String) = users.values.find { it.email.equals(email.trim(), true) }

    /** True when [key] was hit more than [max] times in the last minute (the hit is recorded). */
    fun limited(key: String, max: Int, record: Boolean = true): Boolean {
        val t = System.currentTimeMillis()
        val l = hits.getOrPut(key) { mutableListOf() }
        l.removeAll { it < t - 60_000 }
        if (record) l += t
        return l.size > max
    }

    fun claimer(p: PersonRow) = spaces[p.spaceId]?.members?.entries?.find { it.value.personId == p.id }?.key
    fun children(p: PersonRow) = unions.values.filter { it.a == p.id || it.b == p.id }
        .flatMap { u -> filiations.values.filter { it.unionId == u.id } }
    fun pendingCr(p: PersonRow) = crs.values.find { it.personId == p.id && it.status == "pending" }
    fun reviewersFor(p: PersonRow, uid: String) = listOfNotNull(claimer(p)?.takeIf { it != uid })

    fun view(p: PersonRow, uid: String): Person {
        val role = spaces[p.spaceId]?.members?.get(uid)?.role
        val claimer = claimer(p)
        val cr = pendingCr(p)
        val extra = mapOf(
            "id" to JsonPrimitive(p.id), "display_name" to JsonPrimitive(p.name),
            "is_root" to JsonPrimitive(spaces[p.spaceId]?.members?.get(uid)?.personId == p.id),
            "main_photo_url" to JsonPrimitive(photos.values.find { it.personId == p.id && it.isMain }?.let { photoUrl(it) }),
            "cr_status" to JsonPrimitive(if (cr == null) "none" else if (cr.kind == "delete") "delete_pending" else "pending"),
            "cr_id" to JsonPrimitive(cr?.id),
            "cr_involved" to JsonPrimitive(cr != null && (cr.author == uid || uid in cr.reviewers)),
            "claimed" to JsonPrimitive(claimer != null),
            "edit_needs_review" to JsonPrimitive(claimer != null && claimer != uid),
            "invite_status" to JsonPrimitive(if (claimer != null) "accepted" else p.inviteStatus),
            "can_delete" to JsonPrimitive(Roles.canEdit(role) && children(p).isEmpty()),
            "can_reset_invite" to JsonPrimitive(role == "admin" && (p.inviteToken != null || claimer != null) && claimer != uid),
            "updated_at" to JsonPrimitive(p.updatedAt),
        )
        return defaultJson.decodeFromJsonElement(Person.serializer(), JsonObject(p.f + extra))
    }
    fun photoUrl(ph: PhotoRow) = "${srv.apiBase}/files/${ph.id}.jpg"

    fun event(sp: String, kind: String, actor: String?, p: PersonRow? = null, cr: CrRow? = null, reportId: String? = null, n: Int? = null) {
        val at = now()
        events += EventRow(id("e"), sp, kind, actor, p?.id ?: cr?.personId, p?.name ?: cr?.targetName, at, cr?.id, cr?.kind, reportId, n)
        spaces[sp]?.lastChangeAt = at
    }

    /** Applies [patch] to [p], records it as a change (a merged one when no request is open) with its history. */
    fun apply(p: PersonRow, patch: Map<String, JsonElement>, actor: String, cr: CrRow? = null) {
        val before = patch.keys.associateWith { p.f[it] ?: kotlinx.serialization.json.JsonNull }
        val c = cr ?: CrRow(id("cr"), p.spaceId, "update", actor, p.id, patch, before, now(), linkedMapOf(), "merged")
        c.targetName = p.name
        crs[c.id] = c
        c.before = before
        p.f.putAll(patch)
        p.updatedAt = now()
        if (cr == null) event(p.spaceId, "update", actor, p)
    }

    fun openCr(kind: String, p: PersonRow, patch: Map<String, JsonElement>?, actor: String, reviewers: List<String>, crId: String = id("cr")): CrRow {
        val cr = CrRow(crId, p.spaceId, kind, actor, p.id, patch, patch?.keys?.associateWith { p.f[it] ?: kotlinx.serialization.json.JsonNull },
            now(), LinkedHashMap(reviewers.associateWith { null }))
        cr.targetName = p.name
        crs[cr.id] = cr
        event(p.spaceId, "cr_open", actor, cr = cr)
        return cr
    }

    /** Closes [cr] when a vote settles it: any "down" rejects, all "up" merges. */
    fun settle(cr: CrRow, actor: String) {
        val p = persons[cr.personId]
        when {
            cr.reviewers.values.any { it == "down" } -> { cr.status = "rejected"; event(cr.spaceId, "cr_decline", actor, cr = cr) }
            cr.reviewers.values.all { it == "up" } && p != null -> {
                cr.status = "merged"
                if (cr.kind == "delete") removePerson(p) else apply(p, cr.patch.orEmpty(), cr.author, cr)
                event(cr.spaceId, "cr_apply", actor, cr = cr)
            }
        }
    }

    /** Pending requests past their expiry become "expired". */
    fun sweep() {
        val t = Instant.now()
        crs.values.filter { it.status == "pending" && Instant.parse(it.expiresAt) < t }.forEach {
            it.status = "expired"; event(it.spaceId, "cr_expired", null, cr = it)
        }
    }

    fun removePerson(p: PersonRow) {
        persons.remove(p.id)
        val us = unions.values.filter { it.a == p.id || it.b == p.id }.map { it.id }.toSet()
        us.forEach { unions.remove(it) }
        filiations.values.removeAll { it.childId == p.id || it.unionId in us }
        photos.values.removeAll { it.personId == p.id }
        spaces[p.spaceId]?.members?.values?.filter { it.personId == p.id }?.forEach { it.personId = null }
    }

    fun join(sp: SpaceRow, u: UserRow, role: String, personId: String?) {
        sp.members[u.uid] = MemberRow(role, personId)
        event(sp.id, "welcome", u.uid)
    }
}
