/*
 * Creates the mother and father of an anchor person, then links them to the anchor through a chain
 * of POSTs: mother, father, a union of the two, and a filiation from the anchor to that union. The
 * order is fixed because the union needs both person ids and the filiation needs the union id.
 * Draft input arrives in Compose state holders, and busy and error are written back to shared
 * state. On success the new records go to onAdded and the dialog closes through onDismiss. On any
 * failure, the persons already created are deleted and an error message is set.
 */
package app.rentevia.android.whiteboard

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import app.rentevia.android.R
import app.rentevia.android.core.Api
import app.rentevia.android.core.ApiException
import app.rentevia.android.core.DateOut
import app.rentevia.android.core.Filiation
import app.rentevia.android.core.FiliationCreate
import app.rentevia.android.core.Person
import app.rentevia.android.core.PersonCreate
import app.rentevia.android.core.Union
import app.rentevia.android.core.UnionCreate
import app.rentevia.android.core.inferPrecision
import app.rentevia.android.designkit.TreeStyle

import io.ktor.client.call.body
import io.ktor.http.HttpMethod

/**
 * Создание родителей для «+ родители»: POST матери, отца, союза и филиации.
 * При ошибке уже созданные персоны удаляются (compensating DELETE).
 */
internal class AddParentsWork(
    private val anchor: Person,
    private val ctx: Context,
    private val api: Api,
    private val mSurnames: SnapshotStateList<String>,
    private val fSurnames: SnapshotStateList<String>,
    private val onAdded: (List<Person>, Union, Filiation) -> Unit,
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    // Mother draft state — slots'ы (Given/Patr/ShowPatr/Alive/Birth/Death/Notes).
    private val mGiven: MutableState<String>,
    private val mPatr: MutableState<String>,
    private val mShowPatr: MutableState<Boolean>,
    private val mAlive: MutableState<Boolean>,
    private val mBirth: MutableState<String>,
    private val mDeath: MutableState<String>,
    private val mNotes: MutableState<String>,
    // Father draft state — same shape.
    private val fGiven: MutableState<String>,
    private val fPatr: MutableState<String>,
    private val fShowPatr: MutableState<Boolean>,
    private val fAlive: MutableState<Boolean>,
    private val fBirth: MutableState<String>,
    private val fDeath: MutableState<String>,
    private val fNotes: MutableState<String>,
) {
    suspend operator fun invoke() {
        busy.value = true; error.value = null
        // Holds the persons that a later failure must delete. Each person is added right after its
        // POST returns.
        val created = mutableListOf<Person>()
        try {
            // If the anchor has no position, the parents are placed relative to the origin.
            val baseX = anchor.posX ?: 0.0
            val baseY = anchor.posY ?: 0.0
            val unknown = ctx.getString(R.string.unknown_surname)
            val tNet = System.nanoTime()
            // Parents sit 0.7 × 252 = 176.4 to either side of the anchor, 200 above it. Example:
            // anchor at (100, 300) gives mother (−76.4, 100) and father (276.4, 100).
            // Mother → posX = baseX − 0.7×cardW, parent gen Y = baseY − 200.
            // Father → posX = baseX + 0.7×cardW.
            val m = buildPersonCreate(unknown, "female",
                mGiven.value, mSurnames, mPatr.value, mShowPatr.value,
                mAlive.value, mBirth.value, mDeath.value, mNotes.value,
                posX = baseX - 0.7 * TreeStyle.cardW, posY = baseY - 200.0)
            // The mother is recorded before the father is attempted. A failed father POST
            // therefore still deletes her.
            val mom = api.exec(HttpMethod.Post, "/v1/persons", m).call.body<Person>()
            created += mom
            val f = buildPersonCreate(unknown, "male",
                fGiven.value, fSurnames, fPatr.value, fShowPatr.value,
                fAlive.value, fBirth.value, fDeath.value, fNotes.value,
                posX = baseX + 0.7 * TreeStyle.cardW, posY = baseY - 200.0)
            val dad = api.exec(HttpMethod.Post, "/v1/persons", f).call.body<Person>()
            created += dad
            // The relation type is sent as "unknown", because the draft has no field for it.
            val parentUnion = api.exec(HttpMethod.Post, "/v1/unions",
                UnionCreate(mom.id, dad.id, "unknown"))
                .call.body<Union>()
            val filiationParent = api.exec(HttpMethod.Post, "/v1/filiations",
                FiliationCreate(anchor.id, parentUnion.id))
                .call.body<Filiation>()
            Log.i("TLLayout", "AddParents: сеть ${(System.nanoTime() - tNet) / 1_000_000}мс")
            // The list is cleared before the callbacks run. An exception thrown inside onAdded or
            // onDismiss therefore deletes nothing.
            created.clear()
            onAdded(listOf(mom, dad), parentUnion, filiationParent)
            onDismiss()
        } catch (e: ApiException) {
            // API errors put the HTTP status into the message. busy is reset only on these failure
            // paths.
            deleteAdded(created)
            error.value = ctx.getString(R.string.err_api, e.status)
            busy.value = false
        } catch (e: Exception) {
            // Any other exception also rolls back the created persons, but it shows a generic
            // message.
            deleteAdded(created)
            error.value = ctx.getString(R.string.err_add_parents)
            busy.value = false
        }
    }

    /** Compensating DELETE для уже созданных персон; ошибки DELETE
     *  проглатываются. */
    private suspend fun deleteAdded(created: List<Person>) {
        for (p in created) {
            // Each DELETE is wrapped on its own, so one failed delete does not stop the rest.
            runCatching { api.delete("/v1/persons/${p.id}") }
        }
    }

    /** Compose PersonCreate из raw parent draft fields:
     *  required = givenName + ≥1 surname; otherwise skeleton stub. */
    private fun buildPersonCreate(
        unknown: String, sex: String,
        g: String, surnames: List<String>, patr: String, patrVisible: Boolean,
        alive: Boolean, birth: String, death: String, notes: String,
        posX: Double, posY: Double,
    ): PersonCreate {
        val gTrim = g.trim()
        // Blank surname slots are dropped, so [" Ivanova ", ""] becomes ["Ivanova"].
        val sur = surnames.map { it.trim() }.filter { it.isNotEmpty() }
        // An empty given name or no non-blank surname gives a placeholder person. It has an empty
        // given name and the unknown surname, and the patronymic, dates, notes and alive flag are
        // ignored.
        if (gTrim.isEmpty() || sur.isEmpty()) {
            return PersonCreate(
                "", listOf(unknown),
                sex, posX, posY,
            )
        }
        val birthTrim = birth.trim()
        val deathTrim = death.trim()
        return PersonCreate(
            gTrim, sur, sex,
            posX, posY,
            patr.trim().ifEmpty { null },
            patrVisible,
            alive,
            if (birthTrim.isEmpty()) null
                else DateOut(inferPrecision(birthTrim), birthTrim),
            if (alive || deathTrim.isEmpty()) null
                else DateOut(inferPrecision(deathTrim), deathTrim),
            notes.trim().ifEmpty { null },
        )
    }
}
