// Stands in for the app's server: the seed its in-memory state starts from (accounts, two spaces, a pending
// change request and the events that seeding them produced).
package stubs.backend

import app.rentevia.android.core.*
import kotlinx.serialization.json.*

object Seed {
    const val EMAIL = "anna@rentevia.test"
    const val PASSWORD = "anna-pass-1"
    const val REVIEWER_EMAIL = "boris@rentevia.test"
    const val REVIEWER_PASSWORD = "boris-pass-1"
    const val MFA_EMAIL = "mila@rentevia.test"
    const val MFA_PASSWORD = "mila-pass-1"
    const val MFA_SECRET = "JBSWY3DPEHPK3PXPJBSWY3DPEHPK3PXP"
    const val SPACE_FAMILY = "s-family"
    const val SPACE_SMALL = "s-small"
    const val CR_PENDING = "cr-1"

    private fun user(db: Db, uid: String, email: String, pw: String, name: String, sex: String) =
        UserRow(uid, email, pw, name, sex).also { it.providers += "password"; db.users[uid] = it }

    fun fill(db: Db) {
        db.shift = 3 * 86_400_000L
        val anna = user(db, "u-anna", EMAIL, PASSWORD, "Anna Petrova", "female")
        val boris = user(db, "u-boris", REVIEWER_EMAIL, REVIEWER_PASSWORD, "Boris Petrov", "male")
        val mila = user(db, "u-mila", MFA_EMAIL, MFA_PASSWORD, "Mila Orlova", "female")
        mila.totp += Factor("f-mila", MFA_SECRET, "Phone")

        fun space(id: String, name: String, owner: UserRow) = SpaceRow(id, name, owner.uid, db.now()).also { db.spaces[id] = it; db.join(it, owner, "admin", null) }
        fun person(sp: SpaceRow, id: String, given: String, surname: String, sex: String, x: Double, y: Double, born: String, died: String? = null) {
            val f = defaultJson.encodeToJsonElement(PersonCreate(given, listOf(surname), sex, x, y, isAlive = died == null,
                birth = DateOut("year", born), death = died?.let { DateOut("year", it) })).jsonObject
            val p = PersonRow(id, sp.id, f.toMutableMap(), sp.ownerUid, db.now())
            db.persons[id] = p
            db.event(sp.id, "create", sp.ownerUid, p)
        }
        fun union(sp: SpaceRow, id: String, a: String, b: String, vararg children: String) {
            db.unions[id] = UnionRow(id, sp.id, a, b, "marriage")
            db.event(sp.id, "relation_add", sp.ownerUid, db.persons[a])
            children.forEach { c -> db.filiations["f-$c"] = FiliationRow("f-$c", sp.id, c, id); db.event(sp.id, "relation_add", sp.ownerUid, db.persons[c]) }
        }

        val fam = space(SPACE_FAMILY, "Petrov family", anna)
        person(fam, "p-ivan", "Ivan", "Petrov", "male", 150.0, 0.0, "1931", "2004")
        person(fam, "p-olga", "Olga", "Petrova", "female", 450.0, 0.0, "1935")
        person(fam, "p-nikolai", "Nikolai", "Petrov", "male", 150.0, 320.0, "1958")
        person(fam, "p-elena", "Elena", "Petrova", "female", 450.0, 320.0, "1960")
        person(fam, "p-tatiana", "Tatiana", "Petrova", "female", 750.0, 320.0, "1962")
        person(fam, "p-anna", "Anna", "Petrova", "female", 150.0, 640.0, "1988")
        person(fam, "p-boris", "Boris", "Petrov", "male", 450.0, 640.0, "1990")
        union(fam, "u-ivan-olga", "p-ivan", "p-olga", "p-nikolai", "p-tatiana")
        union(fam, "u-nikolai-elena", "p-nikolai", "p-elena", "p-anna", "p-boris")
        fam.members[anna.uid]!!.personId = "p-anna"
        db.join(fam, boris, "editor", "p-boris")

        val small = space(SPACE_SMALL, "Sokolov circle", boris)
        person(small, "p-sergei", "Sergei", "Sokolov", "male", 0.0, 0.0, "1950")
        person(small, "p-maria", "Maria", "Sokolova", "female", 300.0, 0.0, "1952")
        person(small, "p-pavel", "Pavel", "Sokolov", "male", 150.0, 320.0, "1978")
        union(small, "u-sergei-maria", "p-sergei", "p-maria", "p-pavel")
        db.join(small, anna, "editor", null)
        db.join(small, mila, "viewer", null)

        db.shift = 2 * 3_600_000L
        // Boris edits an unclaimed card directly and proposes a change to Anna's own card (she reviews it).
        db.apply(db.persons["p-tatiana"]!!, mapOf<String, JsonElement>("notes" to JsonPrimitive("Teacher in Tver")), boris.uid)
        db.openCr("update", db.persons["p-anna"]!!, mapOf("birth" to defaultJson.encodeToJsonElement(DateOut("exact", "12.05.1988"))),
            boris.uid, listOf(anna.uid), CR_PENDING)
        db.shift = 0
    }
}
