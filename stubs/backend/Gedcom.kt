// Stands in for the app's server: GEDCOM import (INDI NAME/SEX/BIRT/DEAT, FAM HUSB/WIFE/CHIL) into a space,
// with a report of what it left out or could not place.
package stubs.backend

import app.rentevia.android.core.*
import kotlinx.serialization.json.*

private val MONTHS = listOf("JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC")

/** A GEDCOM date as the app's DateFull: exact "12 MAY 1931", year "1931", approx "ABT 1931" or "MAY 1931". */
fun gedDate(v: String?): DateFull? {
    val s = v?.trim()?.uppercase()?.ifEmpty { null } ?: return null
    val m = Regex("(?:(\\d{1,2})\\s+)?(?:([A-Z]{3})\\s+)?(\\d{4})").find(s) ?: return DateFull("unknown", display = v)
    val (d, mon, y) = m.destructured
    val mi = MONTHS.indexOf(mon) + 1
    return when {
        // GEDCOM treats ABT, EST and CAL as approximate dates but BEF and AFT as open bounds; here
        // all five prefixes become an approx year, and a BET…AND range keeps only its first date,
        // because the regex takes the first match.
        Regex("^(ABT|EST|CAL|BEF|AFT)").containsMatchIn(s) -> DateFull("approx", y, display = "~$y")
        d.isNotEmpty() && mi > 0 -> DateFull("exact", "%s-%02d-%02d".format(y, mi, d.toInt()), display = "%02d.%02d.%s".format(d.toInt(), mi, y))
        mi > 0 -> DateFull("approx", "%s-%02d".format(y, mi), display = "%02d.%s".format(mi, y))
        else -> DateFull("year", y, display = y)
    }
}

class Gedcom(val db: Db, val space: SpaceRow, val uid: String) {
    class Indi(val x: String) { var given: String? = null; var surname: String? = null; var sex: String? = null; var birth: String? = null; var death: String? = null; var dead = false }
    class Fam(val x: String) { val ps = mutableListOf<String>(); val chil = mutableListOf<String>() }
    private val indis = linkedMapOf<String, Indi>()
    private val fams = linkedMapOf<String, Fam>()
    private val rows = mutableListOf<ImportReportRow>()
    private val ctx = hashMapOf<String, RowCtx>()
    private val names = hashMapOf<String, JsonElement>()

    private fun parse(text: String) {
        var ind: Indi? = null; var fam: Fam? = null; var ctx1 = ""
        for (line in text.removePrefix("\uFEFF").lineSequence()) {
            // Unlisted tags are skipped and levels above 2 match no branch, so CONC and CONT
            // continuation lines are not joined onto their values as GEDCOM readers do.
            val m = Regex("^\\s*(\\d+)\\s+(@[^@]+@\\s+)?(\\S+)\\s?(.*)$").find(line) ?: continue
            val (lv, x, t, value) = m.destructured
            val tag = t.uppercase(); val v = value.trim()
            when (lv.toInt()) {
                0 -> { ind = null; fam = null
                    if (tag == "INDI") ind = Indi(x.trim()).also { indis[it.x] = it }
                    if (tag == "FAM") fam = Fam(x.trim()).also { fams[it.x] = it } }
                1 -> { ctx1 = tag
                    ind?.let { i -> when (tag) {
                        "NAME" -> { i.given = v.substringBefore('/').trim().ifEmpty { null }; i.surname = v.substringAfter('/', "").substringBefore('/').trim().ifEmpty { null } }
                        "SEX" -> i.sex = mapOf("M" to "male", "F" to "female")[v.uppercase()]
                        "DEAT" -> i.dead = true
                    } }
                    fam?.let { f -> when (tag) { "HUSB", "WIFE" -> f.ps += v; "CHIL" -> f.chil += v } } }
                2 -> ind?.let { i -> when {
                    tag == "DATE" && ctx1 == "BIRT" -> i.birth = v
                    tag == "DATE" && ctx1 == "DEAT" -> i.death = v
                    tag == "GIVN" && ctx1 == "NAME" -> i.given = v
                    tag == "SURN" && ctx1 == "NAME" -> i.surname = v
                } }
            }
        }
    }

    private fun name(i: Indi?) = listOfNotNull(i?.given, i?.surname).joinToString(" ").ifEmpty { "?" }
    private fun jv(v: Any?): JsonElement = if (v is List<*>) JsonArray(v.map { JsonPrimitive(it as String?) }) else JsonPrimitive(v as String?)
    private fun row(kind: String, person: Indi?, ph: List<String>, vararg detail: Pair<String, Any?>) {
        val id = "r${rows.size + 1}"
        val payload = mutableMapOf<String, JsonElement>(
            "detail" to JsonObject(detail.associate { it.first to jv(it.second) } + ("names" to JsonObject(names))),
            "placeholder_ids" to jv(ph))
        person?.let { payload["person"] = defaultJson.encodeToJsonElement(ImportRowPerson(it.given, listOfNotNull(it.surname), null, it.sex, !it.dead, null, gedDate(it.birth), gedDate(it.death))) }
        rows += defaultJson.decodeFromJsonElement(ImportReportRow.serializer(), JsonObject(mapOf(
            "id" to JsonPrimitive(id), "kind" to JsonPrimitive(kind), "status" to JsonPrimitive("open"), "payload" to JsonObject(payload))))
        ctx[id] = RowCtx(ph)
    }

    fun run(bytes: ByteArray): ImportResult {
        if (bytes.size > 2_000_000) fail(400, "file_too_large")
        // The bytes are always decoded as UTF-8, and the header's CHAR tag is not read, although
        // GEDCOM also allows files in ANSEL, ASCII or UNICODE.
        val text = String(bytes, Charsets.UTF_8)
        if (text.isBlank()) fail(400, "empty_file")
        parse(text)
        if (indis.isEmpty()) fail(400, "no_persons")
        if (db.persons.values.count { it.spaceId == space.id } + indis.size > 500) fail(400, "too_many_persons")
        indis.values.forEach { names[it.x] = JsonPrimitive(name(it)) }
        fams.values.forEach { f -> names[f.x] = JsonPrimitive(f.ps.joinToString(" & ") { name(indis[it]) }) }

        // Which family each child is placed in (the first one wins) and which families are left out.
        val parentFam = hashMapOf<String, String>()
        val unionCount = hashMapOf<String, Int>()
        val kept = mutableListOf<Fam>()
        for (f in fams.values) {
            val ps = f.ps.filter { it in indis }.distinct().take(2)
            val ch = f.chil.filter { it in indis }
            val over = ps.find { (unionCount[it] ?: 0) >= 3 }
            when {
                ps.isEmpty() -> { row("not_imported", null, emptyList(), "fam" to f.x, "children" to ch); continue }
                ps.size == 2 && indis[ps[0]]!!.sex != null && indis[ps[0]]!!.sex == indis[ps[1]]!!.sex ->
                    { row("same_sex_union", null, emptyList(), "partners" to ps, "children" to ch, "fam" to f.x); continue }
                over != null -> { row("union_limit", null, emptyList(), "hub" to over, "partner" to ps.find { it != over }, "fam" to f.x, "children" to ch); continue }
            }
            ps.forEach { unionCount[it] = (unionCount[it] ?: 0) + 1 }
            kept += f
            for (c in ch) {
                val won = parentFam[c]
                if (won == null) parentFam[c] = f.x
                else row("extra_parents", indis[c], emptyList(), "fam_won" to won, "fam_lost" to f.x)
            }
        }

        // Generations from the kept families, for a first placement under what the space already shows.
        val gen = hashMapOf<String, Int>()
        repeat(indis.size + 1) {
            for (f in kept) {
                val ps = f.ps.filter { it in indis }
                val g = ps.maxOf { gen[it] ?: 0 }
                ps.forEach { gen[it] = g }
                f.chil.filter { parentFam[it] == f.x }.forEach { gen[it] = maxOf(gen[it] ?: 0, g + 1) }
            }
        }
        val baseY = (db.persons.values.filter { it.spaceId == space.id }.mapNotNull { (it.f["pos_y"] as? JsonPrimitive)?.content?.toDoubleOrNull() }.maxOrNull() ?: -400.0) + 400
        val col = hashMapOf<Int, Int>()
        fun place(x: String?): MutableMap<String, JsonElement> {
            val g = x?.let { gen[it] } ?: 0; val c = col.merge(g, 1, Int::plus)!! - 1
            return mutableMapOf("pos_x" to JsonPrimitive(c * 300.0), "pos_y" to JsonPrimitive(baseY + g * 320.0))
        }

        val ids = hashMapOf<String, String>()
        val candidates = mutableListOf<ImportCandidate>()
        for (i in indis.values) {
            val f = place(i.x)
            f += defaultJson.encodeToJsonElement(ImportRowPerson(i.given, listOfNotNull(i.surname), null, i.sex ?: "unknown", !i.dead, null,
                gedDate(i.birth), gedDate(i.death))).jsonObject
            val p = PersonRow(db.id("p"), space.id, f, uid, db.now())
            db.persons[p.id] = p; ids[i.x] = p.id
            val missing = listOfNotNull("name".takeIf { i.given == null }, "sex".takeIf { i.sex == null })
            if (missing.isEmpty()) candidates += ImportCandidate(p.id, p.name, i.sex!!, gedDate(i.birth)?.date?.let { ImportBirth(it) })
            else row("incomplete", i, listOf(p.id), "missing" to missing, "parent_fam" to parentFam[i.x],
                "spouse_fams" to kept.filter { i.x in it.ps }.map { it.x })
        }
        var unions = 0; var filiations = 0
        for (f in kept) {
            var ps = f.ps.filter { it in indis }.distinct().take(2).map { ids[it]!! }
            if (ps.size == 1) {
                // The unknown partner becomes a placeholder the report asks to fill.
                val p = PersonRow(db.id("p"), space.id, place(null).apply { put("sex", JsonPrimitive("unknown")) }, uid, db.now())
                db.persons[p.id] = p
                row("incomplete", null, listOf(p.id), "missing" to listOf("name", "sex"), "spouse_fams" to listOf(f.x))
                ps = ps + p.id
            }
            val u = UnionRow(db.id("u"), space.id, ps[0], ps[1], "marriage")
            db.unions[u.id] = u; unions++
            f.chil.filter { parentFam[it] == f.x }.forEach { c ->
                val fl = FiliationRow(db.id("f"), space.id, ids[c]!!, u.id)
                db.filiations[fl.id] = fl; filiations++
            }
        }
        val rep = ReportRow(db.id("rep"), space.id, candidates.size, rows)
        rep.ctx += ctx
        db.reports[rep.id] = rep
        db.event(space.id, "import", uid, reportId = rep.id, n = candidates.size)
        return ImportResult(candidates.size, unions, filiations, rows.size, candidates, ImportReportRef(rep.id, rows.size, rows.size))
    }
}
