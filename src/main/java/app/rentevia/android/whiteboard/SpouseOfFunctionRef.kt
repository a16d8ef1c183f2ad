package app.rentevia.android.whiteboard

import app.rentevia.android.core.Person
import app.rentevia.android.core.Tree
import app.rentevia.android.core.Union

/** Function reference to spouseOf: the [anchor]'s spouse in a union. */
private class SpouseOfFunctionRef(
    private val anchor: Person,
    private val tree: Tree,
) : (Union) -> Person {
    /**
     * Binds anchor and tree once, so each union maps straight to spouseOf's result.
     */
    override fun invoke(union: Union): Person = spouseOf(anchor, tree, union)
}
