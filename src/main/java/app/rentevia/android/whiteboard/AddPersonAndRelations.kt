/*
 * Creates a new relative of an anchor person through the API and reports the result to the caller.
 * The person is posted first, placed where newPersonPosition puts it. A spouse then gets a union
 * with the anchor, and a child gets a filiation to the selected co-parent union if there is one.
 * On success the caller gets onAdded and then onDismiss. If any step throws, the just-created
 * person is deleted, an error message is set and the busy flag is cleared.
 */
package app.rentevia.android.whiteboard

import android.content.Context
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
import app.rentevia.android.core.Tree
import app.rentevia.android.core.Union
import app.rentevia.android.core.UnionCreate
import app.rentevia.android.core.inferPrecision
import app.rentevia.android.designkit.TreeStyle
import io.ktor.client.call.body
import io.ktor.http.HttpMethod

// Suspended CRUD chain used by AddRelativeSheet: creates the person, then the
// union or filiation that links it to the anchor. State + deps are borrowed
// from the caller as parameters.
@Suppress("LongParameterList")
internal suspend fun addPersonAndRelations(
    anchor: Person,
    kind: AddKind,
    anchorUnions: List<Union>,
    api: Api,
    surnames: SnapshotStateList<String>,
    onAdded: (List<Person>, Union?, Filiation?) -> Unit,
    onDismiss: () -> Unit,
    ctx: Context,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    coParentUnionIdState: MutableState<String?>,
    tree: Tree,
    birthDState: MutableState<String>,
    deathDState: MutableState<String>,
    patronymicState: MutableState<String>,
    notesState: MutableState<String>,
    givenState: MutableState<String>,
    sexState: MutableState<String>,
    showPatronymicState: MutableState<Boolean>,
    aliveState: MutableState<Boolean>,
) {
    busyState.value = true
    errorState.value = null
    // Holds the saved person's id only while a later step can still fail, so the catch blocks know
    // what to delete.
    var createdPersonId: String? = null
    var relationUnion: Union? = null
    var relationFiliation: Filiation? = null
    try {
        // Computed before the POST so the card is saved with its coordinates. The lookup checks
        // the anchor first and then tree.persons.
        val (posX, posY) = newPersonPosition(
            anchor = anchor,
            kind = kind,
            coParentUnionId = coParentUnionIdState.value,
            lookup = { id: String -> if (id == anchor.id) anchor else tree.persons.firstOrNull { it.id == id } },
            allUnions = anchorUnions,
        )
        // Blank text fields become null and blank surnames are dropped. A death date is never sent
        // while the person is marked alive, even if one was typed.
        val created = api.exec(
            HttpMethod.Post, "/v1/persons",
            PersonCreate(
                givenName = givenState.value.trim(),
                surnames = surnames.map { it.trim() }.filter { it.isNotEmpty() },
                sex = sexState.value,
                posX = posX,
                posY = posY,
                patronymic = patronymicState.value.trim().takeIf { it.isNotEmpty() },
                showPatronymic = showPatronymicState.value,
                isAlive = aliveState.value,
                birth = birthDState.value.trim().takeIf { it.isNotEmpty() }
                    ?.let { DateOut(inferPrecision(it), it) },
                death = if (aliveState.value) null
                    else deathDState.value.trim().takeIf { it.isNotEmpty() }
                        ?.let { DateOut(inferPrecision(it), it) },
                notes = notesState.value.trim().takeIf { it.isNotEmpty() },
            ),
        ).body<Person>()
        createdPersonId = created.id
        when (kind) {
            AddKind.SPOUSE -> {
                relationUnion = api.exec(
                    HttpMethod.Post, "/v1/unions",
                    UnionCreate(partnerAId = anchor.id, partnerBId = created.id),
                ).body<Union>()
            }
            AddKind.CHILD -> {
                // With no co-parent union selected, a child is created without a filiation, and
                // onAdded receives null for it.
                coParentUnionIdState.value?.let { uid ->
                    relationFiliation = api.exec(
                        HttpMethod.Post, "/v1/filiations",
                        FiliationCreate(childId = created.id, unionId = uid),
                    ).body<Filiation>()
                }
            }
        }
        // The person and its relation are saved; a failure in the callbacks no longer deletes it.
        createdPersonId = null
        onAdded(listOf(created), relationUnion, relationFiliation)
        onDismiss()
    } catch (e: ApiException) {
        // Roll back the created person when linking it failed.
        createdPersonId?.let { runCatching { api.delete("/v1/persons/$it") } }
        // Only ApiException carries a status, shown through the localized err_api string;
        // runCatching keeps a failed delete from replacing the original error.
        errorState.value = ctx.getString(R.string.err_api, e.status)
        busyState.value = false
    } catch (e: Exception) {
        // Any other exception gets the same rollback but shows its raw message, which may be null.
        createdPersonId?.let { runCatching { api.delete("/v1/persons/$it") } }
        errorState.value = e.message
        busyState.value = false
    }
}

/**
 * Where the new relative's card goes: a spouse one step right of the anchor, a child 200 below
 * the middle of the chosen union (below the anchor without one). The step is the parents' spacing
 * of AddParentsWork (1.4 card widths).
 */
internal fun newPersonPosition(
    anchor: Person,
    kind: AddKind,
    coParentUnionId: String?,
    lookup: (String) -> Person?,
    allUnions: List<Union>,
): Pair<Double, Double> {
    // The x step is used only for a spouse; a child's x comes from its parents below.
    val step = 1.4 * TreeStyle.cardW
    val ax = anchor.posX ?: 0.0
    val ay = anchor.posY ?: 0.0
    var x = ax + step
    var y = ay
    if (kind == AddKind.CHILD) {
        // If the union isn't in allUnions or neither partner resolves, the anchor alone stands in
        // as parent.
        val parents = allUnions.firstOrNull { it.id == coParentUnionId }
            ?.let { listOfNotNull(lookup(it.partnerAId), lookup(it.partnerBId)) }
            .orEmpty()
            .ifEmpty { listOf(anchor) }
        // Missing coordinates count as 0.0. For example, parents at (100, 50) and (300, 80) give a
        // child at (200, 280); the anchor alone at (40, 10) gives (40, 210).
        x = parents.sumOf { it.posX ?: 0.0 } / parents.size
        y = parents.maxOf { it.posY ?: 0.0 } + 200.0
    }
    return x to y
}
