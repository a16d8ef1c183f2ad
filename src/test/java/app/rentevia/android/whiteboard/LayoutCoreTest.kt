package app.rentevia.android.whiteboard

import app.rentevia.android.core.Filiation
import app.rentevia.android.core.LayoutResult
import app.rentevia.android.core.Person
import app.rentevia.android.core.Tree
import app.rentevia.android.core.Union
import app.rentevia.android.core.defaultJson
import app.rentevia.android.harnessLayout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J40: the native engine layout_core, through the app's own calls (harnessLayout, LayoutNative.layout).
 * Runs in Robolectric's sandbox like the app's other tests: a JVM loads the library into one class loader only.
 */
@RunWith(RobolectricTestRunner::class)
class LayoutCoreTest {
    private fun p(id: String, root: Boolean? = null) = Person(id, id, isRoot = root)
    private fun f(child: String, union: String) = Filiation("f-$child", child, union)

    // The seeded Petrov family plus in-laws, a second marriage and an unconnected couple with a child.
    private val tree = Tree(
        persons = listOf(p("ivan"), p("olga"), p("nikolai"), p("elena"), p("tatiana"), p("anna", true), p("boris"),
            p("elena-father"), p("elena-mother"), p("anna-husband"), p("grandchild"), p("tatiana-ex"), p("half"),
            p("x1"), p("x2"), p("x3")),
        unions = listOf(Union("u1", "ivan", "olga"), Union("u2", "nikolai", "elena"), Union("u3", "elena-father", "elena-mother"),
            Union("u4", "anna-husband", "anna"), Union("u5", "tatiana-ex", "tatiana"), Union("u6", "x1", "x2")),
        filiations = listOf(f("nikolai", "u1"), f("tatiana", "u1"), f("elena", "u3"), f("anna", "u2"), f("boris", "u2"),
            f("grandchild", "u4"), f("half", "u5"), f("x3", "u6")),
    )

    private fun layout(t: Tree, mode: String): LayoutResult {
        val obj = defaultJson.encodeToJsonElement(Tree.serializer(), t).jsonObject
        val input = defaultJson.encodeToString(JsonObject.serializer(), JsonObject(obj + ("mode" to JsonPrimitive(mode))))
        return defaultJson.decodeFromString(LayoutResult.serializer(), LayoutNative.layout(input))
    }

    private fun Tree.pos(id: String) = persons.first { it.id == id }.let { it.posX!! to it.posY!! }

    /** Every person placed, and no two 252 x 115 cards overlap. */
    private fun assertPlaced(t: Tree) {
        t.persons.forEach { assertNotNull(it.id, it.posX); assertNotNull(it.id, it.posY) }
        for ((i, a) in t.persons.withIndex()) for (b in t.persons.drop(i + 1)) {
            val overlap = Math.abs(a.posX!! - b.posX!!) < 252.0 && Math.abs(a.posY!! - b.posY!!) < 115.0
            assertTrue("${a.id} overlaps ${b.id}", !overlap)
        }
    }

    @Test
    fun classicAndRadialLayEveryoneOut() {
        val (laid, bands) = harnessLayout(tree, "classic")
        assertEquals("classic", laid.layoutFormat)
        assertPlaced(laid)
        // Parents above their children, partners side by side.
        for (fil in tree.filiations) {
            val u = tree.unions.first { it.id == fil.unionId }
            for (parent in listOf(u.partnerAId, u.partnerBId))
                assertTrue("${fil.childId} under $parent", laid.pos(parent).second + 115.0 <= laid.pos(fil.childId).second)
        }
        tree.unions.forEach { assertEquals(laid.pos(it.partnerAId).second, laid.pos(it.partnerBId).second, 0.0) }
        // One band per row, each card inside a band, bands one after another from the oldest generation down.
        val rows = laid.persons.map { it.posY!! }.distinct()
        assertEquals(rows.size, bands.size)
        laid.persons.forEach { c -> assertTrue(c.id, bands.any { it.y0 <= c.posY!! && c.posY!! + 115.0 <= it.y1 }) }
        bands.zipWithNext().forEach { (a, b) -> assertEquals(a.y1, b.y0, 0.0); assertTrue(a.from <= b.from) }
        assertTrue(bands.all { it.from in 1..it.to })

        val r = layout(tree, "radial")
        assertNull(r.error)
        assertEquals(r, layout(tree, "radial")) // same tree, same layout
        val radial = applyLayout(tree, r.positions!!, "radial")
        assertPlaced(radial)
        // The root in the centre, ancestors above it and descendants below.
        assertEquals(-126.0 to -57.5, radial.pos("anna"))
        listOf("nikolai", "elena", "ivan", "olga").forEach { assertTrue(it, radial.pos(it).second < -57.5) }
        assertTrue(radial.pos("grandchild").second > -57.5)
        assertTrue(r.bands.orEmpty().isEmpty())
    }

    @Test
    fun unreadableInputGivesError() {
        val r = defaultJson.decodeFromString(LayoutResult.serializer(), LayoutNative.layout("{\"persons\": [{\"id\": "))
        assertNotNull(r.error)
        assertNull(r.positions)
    }

    @Test
    fun ancestryLoopGivesErrorAndTheTreeStays() {
        // a and b are c's parents, and c with d are a's parents.
        val loop = Tree(listOf(p("a"), p("b"), p("c"), p("d")),
            listOf(Union("u1", "a", "b"), Union("u2", "c", "d")), listOf(f("c", "u1"), f("a", "u2")))
        val r = layout(loop, "classic")
        assertTrue(r.error!!, r.error!!.contains("ancestry loop"))
        assertNull(r.positions)
        assertEquals(loop to emptyList<Any>(), harnessLayout(loop, "classic"))
    }
}
