package app.rentevia.android.whiteboard

import androidx.compose.ui.graphics.Color
import app.rentevia.android.core.Filiation
import app.rentevia.android.core.LayoutXY
import app.rentevia.android.core.Person
import app.rentevia.android.core.Tree
import app.rentevia.android.core.Union
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The layout cache is keyed by the graph, not by positions: an applied layout still hits its entry. */
class LayoutRulesTest {
    private val tree = Tree(
        listOf(Person("a", "A", posX = 0.0, posY = 0.0), Person("b", "B"), Person("c", "C")),
        listOf(Union("u", "a", "b", "marriage")),
        listOf(Filiation("f", "c", "u")),
    )

    @Test fun appliedLayoutKeepsItsCacheKeyAndFormat() {
        val pos = mapOf("a" to LayoutXY(10.0, 20.0), "c" to LayoutXY(5.0, 300.0))
        LayoutCache.put(tree, "classic", LayoutCache.Entry(pos, emptyList()))
        val applied = applyLayout(tree, pos, "classic")
        assertEquals(10.0, applied.persons[0].posX!!, 0.0)
        assertEquals(null, applied.persons[1].posX)
        assertEquals(pos, LayoutCache.get(applied, "classic")?.positions)
        assertFalse(layoutNeedsRecompute(applied.layoutFormat, "classic"))
        assertTrue(layoutNeedsRecompute(applied.layoutFormat, "radial"))
        assertNotEquals(LayoutCache.key(tree, "classic"), LayoutCache.key(tree, "radial"))
        // Another link is another graph.
        assertNotEquals(LayoutCache.key(tree, "classic"), LayoutCache.key(tree.copy(filiations = listOf(Filiation("f", "c", null))), "classic"))
    }

    // Crossing lines of equal length: the earlier lies above the later, which lies above the longer line it crosses.
    @Test fun equalCrossingLinesStackAboveLongerOne() {
        fun line(x0: Double, y0: Double, x1: Double, y1: Double, e: String) = CrossLevels.Poly(listOf(Pt(x0, y0), Pt(x1, y1)), e, "$e'", Color.Red)
        val levels = CrossLevels.levels(listOf(line(-5.0, 0.0, 5.0, 0.0, "a"), line(0.0, -5.0, 0.0, 5.0, "b"), line(-10.0, 3.0, 10.0, 3.0, "c")))
        assertArrayEquals(intArrayOf(2, 0, -2), levels)
    }
}
