// Stands in for the app's server: the Rentevia REST API (/api/v1/...) as the app calls it.
package stubs.backend

import app.rentevia.android.auth.AuthEmails
import app.rentevia.android.core.*
import java.time.Instant
import kotlinx.serialization.json.*

private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
private val POS = setOf("pos_x", "pos_y")

private fun Call.photo(id: String) = db.photos[id]?.takeIf { db.persons[it.personId]?.spaceId == space.id } ?: fail(404, "not_found")
private fun Call.photoOut(ph: PhotoRow) = Photo(ph.id, db.photoUrl(ph), ph.isMain, ph.sortOrder)
private fun Call.cr(id: String) = db.crs[id]?.takeIf { it.spaceId == space.id } ?: fail(404, "not_found")
private fun Call.report(id: String) = db.reports[id]?.takeIf { it.spaceId == space.id } ?: fail(404, "not_found")
// The card's edit sends birth/death as DateOut; the change request's amend sends the typed text.
private fun Call.fields(): Map<String, JsonElement> {
    val o = obj.mapValues { (k, v) ->
        if ((k == "birth" || k == "death") && v is JsonPrimitive && v.isString)
            defaultJson.encodeToJsonElement(DateOut(inferPrecision(v.content), v.content)) else v
    }
    return defaultJson.encodeToJsonElement(defaultJson.decodeFromJsonElement<PersonUpdate>(JsonObject(o))).jsonObject
}

// Absent, "" and false are one value when an update's changes are worked out.
private fun JsonElement?.orAbsent() = takeUnless { it is JsonPrimitive && it.content == (if (it.isString) "" else "false") }

private fun Call.detail(cr: CrRow): String {
    val a = db.users[cr.author]
    val pending = cr.status == "pending"
    return js(CrDetail(
        cr.id, cr.kind, cr.status, cr.createdAt, cr.expiresAt, a?.name, a?.sex, db.persons[cr.personId]?.let { db.view(it, uid) },
        cr.patch, cr.before, if (cr.kind == "delete") "Delete ${cr.targetName}" else null,
        cr.reviewers.map { CrReviewer(it.key, db.users[it.key]?.name, it.value) }, cr.comments, cr.reviewers[uid],
        pendingFor(cr), pending && cr.author == uid,
    ))
}

private fun Call.pendingFor(cr: CrRow) = cr.status == "pending" && uid in cr.reviewers && cr.reviewers[uid] == null

private fun Call.rowOf(rep: ReportRow, id: String) = rep.rows.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: fail(404, "not_found")

fun apiRoutes(): List<Route> = listOf(
    Route("GET", "/v1/spaces", 1) {
        js(db.spaces.values.filter { uid in it.members }.map { s ->
            Space(s.id, s.name, s.members[uid]!!.role, s.members[uid]!!.personId, db.users[s.ownerUid]?.name,
                db.persons.values.count { it.spaceId == s.id }, s.lastChangeAt)
        })
    },
    Route("GET", "/v1/tree", 2) {
        js(Tree(db.persons.values.filter { it.spaceId == space.id }.map { db.view(it, uid) },
            db.unions.values.filter { it.spaceId == space.id }.map { Union(it.id, it.a, it.b, it.type) },
            db.filiations.values.filter { it.spaceId == space.id }.map { Filiation(it.id, it.childId, it.unionId) },
            space.layoutFormat))
    },
    Route("PUT", "/v1/tree/layout", 2) {
        edit()
        val l = read<LayoutIn>()
        l.items.forEach { i -> db.persons[i.personId]?.takeIf { it.spaceId == space.id }?.f?.putAll(mapOf("pos_x" to JsonPrimitive(i.posX), "pos_y" to JsonPrimitive(i.posY))) }
        l.format?.let { space.layoutFormat = it }
        OK
    },
    Route("POST", "/v1/persons", 2) {
        edit()
        val pc = read<PersonCreate>()
        if (db.persons.values.count { it.spaceId == space.id } >= 500) fail(400, "too_many_persons")
        val p = PersonRow(db.id("p"), space.id, defaultJson.encodeToJsonElement(pc).jsonObject.toMutableMap(), uid, db.now())
        db.persons[p.id] = p
        db.event(space.id, "create", uid, p)
        js(db.view(p, uid))
    },
    Route("PATCH", "/v1/persons/*", 2) {
        edit()
        val p = person(args[0])
        header("X-If-Updated-At")?.let { if (it != p.updatedAt) fail(409, "stale") }
        if (db.pendingCr(p) != null) fail(409, "cr_pending")
        val upd = fields()
        upd.filterKeys { it in POS }.let { p.f.putAll(it) }
        val d = upd.filter { (k, v) -> k !in POS && p.f[k].orAbsent() != v.orAbsent() }
        val rev = db.reviewersFor(p, uid)
        if (d.isNotEmpty()) { if (rev.isEmpty()) db.apply(p, d, uid) else db.openCr("update", p, d, uid, rev) }
        js(db.view(p, uid))
    },
    Route("DELETE", "/v1/persons/*", 2) {
        edit()
        val p = person(args[0])
        header("X-If-Updated-At")?.let { if (it != p.updatedAt) fail(409, "stale") }
        if (db.children(p).isNotEmpty()) fail(400, "has_children")
        if (db.pendingCr(p) != null) fail(409, "cr_pending")
        val rev = db.reviewersFor(p, uid)
        if (rev.isNotEmpty()) {
            val cr = db.openCr("delete", p, null, uid, rev)
            js(DeleteResult("cr_opened", cr.id, rev.mapNotNull { db.users[it]?.name }))
        } else {
            db.removePerson(p)
            db.event(space.id, "delete", uid, p)
            js(DeleteResult("deleted"))
        }
    },
    Route("POST", "/v1/unions", 2) {
        edit()
        val uc = read<UnionCreate>()
        val a = person(uc.partnerAId); val b = person(uc.partnerBId)
        if (a == b) fail(400, "bad_union")
        if (db.unions.values.any { setOf(it.a, it.b) == setOf(a.id, b.id) }) fail(400, "union_exists")
        if (listOf(a, b).any { p -> db.unions.values.count { it.a == p.id || it.b == p.id } >= 3 }) fail(400, "too_many_unions")
        val u = UnionRow(db.id("u"), space.id, a.id, b.id, uc.type)
        db.unions[u.id] = u
        db.event(space.id, "relation_add", uid, a)
        js(Union(u.id, u.a, u.b, u.type))
    },
    Route("POST", "/v1/filiations", 2) {
        edit()
        val fc = read<FiliationCreate>()
        val c = person(fc.childId)
        val u = fc.unionId?.let { id -> db.unions[id]?.takeIf { it.spaceId == space.id } ?: fail(404, "not_found") }
        if (u != null && c.id in setOf(u.a, u.b)) fail(400, "bad_filiation")
        if (db.filiations.values.any { it.childId == c.id }) fail(400, "has_parents")
        val f = FiliationRow(db.id("f"), space.id, c.id, u?.id)
        db.filiations[f.id] = f
        db.event(space.id, "relation_add", uid, c)
        js(Filiation(f.id, f.childId, f.unionId))
    },
    Route("GET", "/v1/persons/*/history", 2) {
        val p = person(args[0])
        val cr = db.pendingCr(p)
        val by = db.users[p.createdBy]
        js(CardHistory(by?.name, by?.sex, cr?.id, cr?.reviewers?.map { CrReviewer(it.key, db.users[it.key]?.name, it.value) }.orEmpty(),
            db.crs.values.filter { it.personId == p.id && it.kind == "update" && it.status == "merged" }.reversed().map {
                CardChange(it.id, db.users[it.author]?.name, db.users[it.author]?.sex, it.createdAt, it.patch.orEmpty().keys.toList(),
                    it.before.orEmpty(), it.patch.orEmpty())
            }))
    },
    Route("POST", "/v1/persons/*/invite-reset", 2) {
        if (member.role != "admin") fail(403, "forbidden")
        val p = person(args[0])
        p.inviteToken = null; p.inviteStatus = "none"
        space.members.values.filter { it.personId == p.id }.forEach { it.personId = null }
        p.updatedAt = db.now()
        OK
    },
    Route("POST", "/v1/invites", 2) {
        edit()
        val p = person(read<InviteReq>().personId)
        if (db.claimer(p) != null) fail(409, "claimed")
        val t = db.token()
        p.inviteToken = t; p.inviteStatus = "invited"
        db.event(space.id, "invite_sent", uid, p)
        js(InviteResp("${s.apiBase}/v1/invites/$t", Instant.now().plusSeconds(7 * 86400).toString()))
    },
    Route("GET", "/v1/invites/*", 0) {
        val p = db.persons.values.find { it.inviteToken == args[0] } ?: fail(404, "not_found")
        js(mapOf("space" to db.spaces[p.spaceId]!!.name, "person" to p.name))
    },
    Route("GET", "/v1/persons/*/photos", 2) {
        val p = person(args[0])
        js(db.photos.values.filter { it.personId == p.id }.sortedBy { it.sortOrder }.map { photoOut(it) })
    },
    Route("POST", "/v1/persons/*/photos", 2) {
        edit()
        val p = person(args[0])
        val b = part()
        val mine = db.photos.values.filter { it.personId == p.id }
        when {
            b.isEmpty() -> fail(400, "empty_file")
            b.size > 5_000_000 -> fail(400, "file_too_large")
            !(b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() || b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte()) -> fail(400, "unsupported_type")
            mine.size >= 4 -> fail(400, "too_many_photos")
        }
        val ph = PhotoRow(db.id("ph"), p.id, b, (mine.maxOfOrNull { it.sortOrder } ?: -1) + 1, mine.none { it.isMain })
        db.photos[ph.id] = ph
        js(photoOut(ph))
    },
    Route("PATCH", "/v1/photos/*/main", 2) {
        edit()
        val ph = photo(args[0])
        db.photos.values.filter { it.personId == ph.personId }.forEach { it.isMain = it == ph }
        js(photoOut(ph))
    },
    Route("DELETE", "/v1/photos/*", 2) {
        edit()
        val ph = photo(args[0])
        db.photos.remove(ph.id)
        if (ph.isMain) db.photos.values.filter { it.personId == ph.personId }.minByOrNull { it.sortOrder }?.isMain = true
        OK
    },
    Route("GET", "/v1/change-requests", 2) {
        db.sweep()
        js(db.crs.values.filter { it.spaceId == space.id && it.reviewers.isNotEmpty() && (it.author == uid || uid in it.reviewers) }.reversed().map {
            val a = db.users[it.author]
            CrListItem(it.id, it.kind, it.status, a?.name, a?.sex, db.persons[it.personId]?.name ?: it.targetName,
                it.expiresAt.takeIf { _ -> it.status == "pending" }, it.createdAt, pendingFor(it))
        })
    },
    Route("GET", "/v1/change-requests/*", 2) { db.sweep(); detail(cr(args[0])) },
    Route("POST", "/v1/change-requests/*/vote", 2) {
        val cr = cr(args[0])
        val v = read<VoteReq>().value
        if (v != "up" && v != "down") fail(400, "bad_vote")
        if (cr.status != "pending") fail(409, "cr_closed")
        if (uid !in cr.reviewers) fail(403, "not_reviewer")
        if (cr.reviewers[uid] != null) fail(409, "already_voted")
        cr.reviewers[uid] = v
        cr.comments += CrComment(db.id("c"), "vote", user.name, v, db.now())
        db.settle(cr, uid)
        detail(cr)
    },
    Route("POST", "/v1/change-requests/*/comment", 2) {
        val cr = cr(args[0])
        val body = read<CommentReq>().body.trim()
        if (body.isEmpty()) fail(400, "empty")
        if (cr.status != "pending") fail(409, "cr_closed")
        cr.comments += CrComment(db.id("c"), "comment", user.name, body, db.now())
        db.event(space.id, "cr_comment", uid, cr = cr)
        detail(cr)
    },
    Route("POST", "/v1/change-requests/*/withdraw", 2) {
        val cr = cr(args[0])
        if (cr.author != uid) fail(403, "not_author")
        if (cr.status != "pending") fail(409, "cr_closed")
        cr.status = "withdrawn"
        db.event(space.id, "cr_withdrawn", uid, cr = cr)
        OK
    },
    Route("PATCH", "/v1/change-requests/*", 2) {
        val cr = cr(args[0])
        if (cr.author != uid) fail(403, "not_author")
        if (cr.kind != "update") fail(400, "cr_not_update")
        if (cr.status != "pending") fail(409, "cr_closed")
        val p = person(cr.personId)
        val d = fields().filter { (k, v) -> k !in POS && p.f[k] != v }
        if (d.isEmpty()) fail(400, "empty")
        cr.patch = d; cr.before = d.keys.associateWith { p.f[it] ?: kotlinx.serialization.json.JsonNull }
        cr.reviewers.keys.forEach { cr.reviewers[it] = null }
        db.event(space.id, "cr_amended", uid, cr = cr)
        detail(cr)
    },
    Route("GET", "/v1/events", 2) {
        db.sweep()
        val me = member.personId
        val evs = db.events.filter { it.spaceId == space.id }.reversed().take(200).map { e ->
            val cr = e.crId?.let { db.crs[it] }
            val a = e.actor?.let { db.users[it] }
            val rep = e.reportId?.let { db.reports[it] }
            EventItem(e.id, e.kind, a?.name, a?.sex, e.targetName, e.crId, e.crKind, e.at, e.actor != uid && uid !in e.readBy,
                e.actor == uid || (me != null && e.personId == me) || cr?.author == uid || (cr != null && uid in cr.reviewers),
                if (e.kind == "cr_open" && cr != null) pendingFor(cr) else null,
                e.reportId, rep?.rows?.size, rep?.rows?.count { it.status == "open" }, e.importPersons)
        }
        js(EventsResp(evs, evs.count { it.unread }, db.crs.values.count { it.spaceId == space.id && pendingFor(it) }))
    },
    Route("POST", "/v1/events/read", 2) { db.events.filter { it.spaceId == space.id }.forEach { it.readBy += uid }; OK },
    Route("POST", "/v1/import/gedcom", 2) {
        if (member.role != "admin") fail(403, "owner_only")
        js(Gedcom(db, space, uid).run(part()))
    },
    Route("GET", "/v1/import/reports/*", 2) {
        val r = report(args[0])
        js(ImportReport(r.id, r.persons, r.rows, r.rows.count { it.status == "open" }))
    },
    Route("POST", "/v1/import/reports/*/rows/*/resolve", 2) {
        edit()
        val rep = report(args[0]); val i = rowOf(rep, args[1]); val row = rep.rows[i]
        if (row.kind != "incomplete") fail(400, "not_incomplete")
        if (row.status != "open") fail(409, "row_closed")
        val fill = read<ImportRowFill>()
        if (fill.givenName.isNullOrBlank() && fill.surnames.isEmpty() || fill.sex !in setOf("male", "female")) fail(400, "incomplete")
        val p = rep.ctx[row.id]?.placeholders?.firstNotNullOfOrNull { db.persons[it] }
            ?: PersonRow(db.id("p"), space.id, mutableMapOf(), uid, db.now()).also { db.persons[it.id] = it }
        p.f.putAll(defaultJson.encodeToJsonElement(fill).jsonObject)
        p.updatedAt = db.now()
        db.event(space.id, "create", uid, p)
        rep.rows[i] = row.copy(status = "resolved", resolvedPersonId = p.id)
        js(rep.rows[i])
    },
    Route("POST", "/v1/import/reports/*/rows/*/dismiss", 2) {
        edit()
        val rep = report(args[0]); val i = rowOf(rep, args[1]); val row = rep.rows[i]
        if (row.status != "open") fail(409, "row_closed")
        rep.ctx[row.id]?.placeholders?.forEach { id -> db.persons[id]?.let { db.removePerson(it) } }
        rep.rows[i] = row.copy(status = "dismissed")
        js(rep.rows[i])
    },
    Route("POST", "/v1/me", 2) {
        val p = person(read<SetMeReq>().personId)
        db.claimer(p)?.let { if (it != uid) fail(409, "claimed") }
        member.personId = p.id
        OK
    },
    Route("DELETE", "/v1/me", 1) {
        db.spaces.values.forEach { it.members.remove(uid) }
        db.idTokens.values.removeAll { it == uid }
        db.webauthn.values.removeAll { it.uid == uid }
        db.users.remove(uid)
        OK
    },
    Route("POST", "/v1/auth/email/reset", 0) {
        val r = read<AuthEmails.ResetReq>()
        if (!EMAIL.matches(r.email)) fail(400, "bad_email")
        if (db.limited("reset:${r.email.lowercase()}", 5)) fail(429, "rate_limited")
        db.user(r.email)?.let { db.mails += Mail(it.email, "reset", r.lang, "${s.apiBase}/v1/auth/email/reset?token=${db.token()}") }
        OK
    },
    Route("POST", "/v1/auth/email/change", 1) {
        val r = read<AuthEmails.ChangeReq>()
        if (db.limited("change:$uid", 5)) fail(429, "rate_limited")
        if (user.password == null || r.password != user.password) fail(400, "invalid_credentials")
        if (!EMAIL.matches(r.newEmail)) fail(400, "bad_email")
        if (r.newEmail.equals(user.email, true)) fail(400, "same_email")
        if (db.user(r.newEmail) != null) fail(400, "email_exists")
        val t = db.token()
        db.emailChanges[t] = uid to r.newEmail
        db.mails += Mail(r.newEmail, "change", r.lang, "${s.apiBase}/v1/auth/email/confirm?token=$t")
        OK
    },
    Route("GET", "/v1/auth/email/confirm", 0) {
        val (u, e) = db.emailChanges.remove(query["token"]) ?: fail(404, "not_found")
        if (db.user(e) != null) fail(400, "email_exists")
        db.users[u]?.email = e
        OK
    },
)
