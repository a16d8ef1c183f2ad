package app.rentevia.android.whiteboard

import app.rentevia.android.core.Tree

/**
 * The "+" nodes where a parent can be added. In radial mode there is one per ghost arrow. Otherwise
 * there is one above each non-draft person that isn't the child of any filiation. Persons whose
 * crStatus is set to anything other than "none" never get one.
 */
fun parentPluses(
    tree: Tree,
    ox: Double,
    oy: Double,
    radial: Boolean,
    ghosts: List<GhostArrow>,
): List<ParentPlus> {
    // A null crStatus counts as "none", so it doesn't block a "+".
    val statusIds = tree.persons
        .filter { (it.crStatus ?: "none") != "none" }
        .mapTo(HashSet()) { it.id }
    return if (radial) {
        ghosts.filter { it.id !in statusIds }.map { ParentPlus(it.id, it.childPt) }
    } else {
        // Being the child in any one filiation rules a person out.
        val childIds = tree.filiations.mapTo(HashSet()) { it.childId }
        // Missing positions become 0; the "+" sits 126 right of the person, offset by ox and oy.
        tree.persons
            .filter { it.id !in childIds && !it.id.startsWith("draft:") && it.id !in statusIds }
            .map { ParentPlus(it.id, Pt((it.posX ?: 0.0) - ox + 126.0, (it.posY ?: 0.0) - oy)) }
    }
}
