package app.rentevia.android

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipe
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.rentevia.android.core.LayoutPrefs
import app.rentevia.android.core.Person
import app.rentevia.android.core.SpaceChoice
import app.rentevia.android.core.Tree
import app.rentevia.android.core.TreeCache
import app.rentevia.android.core.defaultJson
import app.rentevia.android.whiteboard.LayoutCache
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.backend.Seed
import stubs.backend.SpaceRow

/** The signed-in board (RootScreen's SignedInScreen) against the stub server: jobs J19-J26. */
@RunWith(AndroidJUnit4::class)
class BoardTest {
    // Signed out with the family space chosen before MainActivity starts, signed out again after.
    @get:Rule(order = 0) val env = StubEnv.rule(Seed.SPACE_FAMILY)
    @get:Rule(order = 1) val rule = StubEnv.activityRule()

    private val srv get() = StubEnv.server
    private val fam = Seed.SPACE_FAMILY
    private fun str(id: Int, vararg a: Any) = rule.activity.getString(id, *a)
    private fun count(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().size
    // The network answers on other threads, so the main looper is idled between real-time waits.
    private fun until(ms: Long = 30_000, c: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            rule.waitForIdle()
            if (c()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
    private fun waitFor(m: SemanticsMatcher) = until { count(m) > 0 }
    // A card's text, not the search field that may hold the same words.
    private fun name(n: String) = hasText(n, substring = true) and !hasSetTextAction()
    private fun node(n: String): SemanticsNode = rule.onAllNodes(name(n)).fetchSemanticsNodes().first()
    // Unclipped, so cards off screen have their real place too.
    private fun center(n: String) = node(n).let { it.positionInRoot + Offset(it.size.width / 2f, it.size.height / 2f) }
    private fun <T> db(f: stubs.backend.Db.() -> T): T = synchronized(srv.db) { srv.db.f() }

    /** Signs in (the app then shows SignedInScreen), after [prep] arranges the state it should find. */
    private fun board(wait: String? = "Ivan", boris: Boolean = false, prep: () -> Unit = {}) {
        prep()
        if (boris) StubEnv.signIn(Seed.REVIEWER_EMAIL, Seed.REVIEWER_PASSWORD) else StubEnv.signIn()
        wait?.let { waitFor(name(it)) }
    }

    /** Whether a card is drawn dimmed (alpha 0.12) by its own or an enclosing layer. */
    private fun dimmed(n: String): Boolean {
        var li: LayoutInfo? = node(n).layoutInfo
        while (li != null) {
            if (li.getModifierInfo().any { "alpha=0.12" in it.modifier.toString() }) return true
            li = li.parentInfo
        }
        return false
    }

    /** Whether anything on screen is drawn by a lambda of the given file class (e.g. FogCanvasKt). */
    private fun drawnBy(fileClass: String): Boolean {
        fun walk(li: LayoutInfo): Boolean {
            if (li.getModifierInfo().any { fileClass in it.modifier.toString() }) return true
            @Suppress("UNCHECKED_CAST")
            val kids = li.javaClass.getMethod("getChildren\$ui_release").invoke(li) as List<LayoutInfo>
            return kids.any { walk(it) }
        }
        var top: LayoutInfo = node("Ivan").layoutInfo
        while (top.parentInfo != null) top = top.parentInfo!!
        return walk(top)
    }

    private fun searchAndFrame(q: String) {
        rule.onNodeWithTag("wb-search-open").performClick()
        rule.onNodeWithTag("wb-search-field").performTextInput(q)
        rule.onNodeWithTag("wb-search-field").performImeAction()
        rule.waitForIdle()
    }

    private fun positions() = db { persons.values.filter { it.spaceId == fam }.associate { it.id to (it.f["pos_x"] to it.f["pos_y"]) } }

    // J19: a 403 is retried once after a forced token refresh, the tree loads, and the bell's badge
    // shows unread + pending from /v1/events.
    @Test fun j19_loadsWithTokenRetryAndShowsCounts() {
        board(wait = null) { srv.failNext("/v1/spaces", 403) }
        waitFor(name("Ivan"))
        val ev = Json.parseToJsonElement(srv.request("GET", "/v1/events", email = Seed.EMAIL, space = fam).second).jsonObject
        val n = ev["unread_count"]!!.jsonPrimitive.intOrNull!! + (ev["pending_decisions"]?.jsonPrimitive?.intOrNull ?: 0)
        assertTrue(n > 0)
        waitFor(hasText("$n"))
    }

    // J19: the cached tree of the saved space shows before (here: instead of) the network's answer.
    @Test fun j19_cachedTreeShowsWhileServerFails() {
        board(wait = null) {
            TreeCache.save(rule.activity, fam, "p-anna", "admin",
                Tree(listOf(Person("p-cached", "Cached Carl", givenName = "Carl", posX = 0.0, posY = 0.0))))
            srv.failNext("/v1/spaces", 500)
        }
        waitFor(name("Cached Carl"))
        assertEquals(0, count(hasText(str(R.string.error_load_failed))))
    }

    // J19: a failing server shows the load error with Retry; Retry loads the tree.
    @Test fun j19_errorThenRetry() {
        board(wait = null) { srv.failNext("/v1/spaces", 500) }
        waitFor(hasText(str(R.string.error_load_failed)))
        rule.onNodeWithText(str(R.string.retry)).performClick()
        waitFor(name("Ivan"))
    }

    // J19: a user in no space gets the no-space text.
    @Test fun j19_noSpace() {
        board(wait = null) { db { spaces.values.forEach { it.members.remove("u-anna") } } }
        waitFor(hasText(str(R.string.error_no_space)))
    }

    // J20: two spaces and no saved choice show the chooser; the pick is saved and its tree loads.
    @Test fun j20_chooserPicksSpace() {
        board(wait = null) { SpaceChoice.forget(rule.activity) }
        waitFor(hasText(str(R.string.choose_tree_title)))
        val owner = db { users.values.first { it.uid == spaces[fam]!!.ownerUid }.name }
        rule.onAllNodes(hasText(str(R.string.tree_author, owner)))[0].performClick()
        waitFor(name("Ivan"))
        assertEquals(fam, SpaceChoice.saved(rule.activity))
    }

    // J20: on a wide screen a third space, here the family, keeps its card width and is scrolled to and picked.
    @Config(qualifiers = "w700dp-h800dp")
    @Test fun j20_wideChooserScrollsToThirdSpace() {
        board(wait = null) {
            SpaceChoice.forget(rule.activity)
            db { val f = spaces.remove(fam)!!; join(SpaceRow("s-third", "Third", "u-mila", now()).also { spaces[it.id] = it }, users["u-anna"]!!, "viewer", null); spaces[fam] = f }
        }
        waitFor(hasText(str(R.string.choose_tree_title)))
        rule.onNodeWithText(str(R.string.tree_author, "Anna Petrova")).assertWidthIsEqualTo(300.dp).performScrollTo().performClick()
        waitFor(name("Ivan"))
        assertEquals(fam, SpaceChoice.saved(rule.activity))
    }

    // J21: my own card with a blank given name must be filled first; saving shows the board.
    // (Boris: Anna's own card has a change request open, which blocks edits.)
    @Test fun j21_forcedFillSaves() {
        board(wait = null, boris = true) { db { persons["p-boris"]!!.f["given_name"] = JsonPrimitive("") } }
        waitFor(hasText(str(R.string.onboarding_title)))
        rule.onNode(hasText(str(R.string.field_given_name)) and hasSetTextAction()).performTextInput("Annie")
        rule.onNodeWithText(str(R.string.sex_male)).performClick()
        rule.onNodeWithText(str(R.string.action_save)).performClick()
        waitFor(name("Ivan"))
        assertEquals("Annie", db { persons["p-boris"]!!.str("given_name") })
    }

    // J21: the forced fill's skip opens the import screen.
    @Test fun j21_skipOpensImport() {
        board(wait = null) { db { persons["p-anna"]!!.f["given_name"] = JsonPrimitive("") } }
        waitFor(hasText(str(R.string.onboarding_title)))
        rule.onNodeWithText(str(R.string.action_skip)).performClick()
        waitFor(hasText(str(R.string.import_pick_file)))
    }

    // J22: the seeded tree's cards are drawn; a drag pans, a pinch zooms, a tap selects and a
    // second tap opens the card.
    @Test fun j22_boardPansZoomsAndOpensCard() {
        board()
        listOf("Olga", "Nikolai", "Elena", "Anna", "Boris").forEach { waitFor(name(it)) }
        until { center("Ivan").y < 0 }
        val c0 = center("Anna")
        rule.onRoot().performTouchInput { swipe(center, center + Offset(-60f, -50f), 300) }
        val c1 = center("Anna")
        assertTrue("panned $c0 -> $c1", c1.x < c0.x - 30 && c1.y < c0.y - 25)
        val d0 = (center("Boris") - c1).getDistance()
        // Pinched about Anna's card, so it stays on screen for the taps.
        rule.onRoot().performTouchInput { pinch(c1 - Offset(0f, 30f), c1 - Offset(0f, 60f), c1 + Offset(0f, 30f), c1 + Offset(0f, 60f)) }
        assertTrue((center("Boris") - center("Anna")).getDistance() > d0 * 1.3f)
        rule.onRoot().performTouchInput { click(center("Anna")) }
        assertEquals(0, count(hasContentDescription(str(R.string.back))))
        rule.onRoot().performTouchInput { click(center("Anna")) }
        waitFor(hasContentDescription(str(R.string.back)))
    }

    // J22: a tree fitted below zoom 0.5 (no own card to centre on) keeps its zoom when dragged with one finger.
    @Test fun j22_panKeepsFittedZoom() {
        board { db { spaces[fam]!!.members["u-anna"]!!.personId = null } }
        until { (center("Boris") - center("Anna")).x < 150f }
        val d0 = center("Boris") - center("Anna")
        rule.onRoot().performTouchInput { swipe(center, center + Offset(-60f, -50f), 300) }
        assertEquals(d0.x, (center("Boris") - center("Anna")).x, 1f)
    }

    // J23: typing a name dims the other cards; submitting frames the hit on screen.
    @Test fun j23_searchDimsAndFrames() {
        board()
        val root = rule.onRoot().fetchSemanticsNode().boundsInRoot
        until { !root.contains(center("Ivan")) }
        searchAndFrame("Ivan")
        until(5_000) { dimmed("Olga") }
        assertFalse(dimmed("Ivan"))
        until(5_000) { root.contains(center("Ivan")) }
    }

    // J24: Align lays the tree out with the engine and saves the positions and format to the server.
    @Test fun j24_alignSavesPositions() {
        board()
        val before = positions()
        rule.onNodeWithText(str(R.string.align)).performClick()
        until(30_000) { positions() != before }
        assertEquals("radial", db { spaces[fam]!!.layoutFormat })
    }

    // J25: "classic" shows generation bands and stores the format; "radial" brings fog and ghosts.
    @Test fun j25_formatChoice() {
        board()
        // The axis labels sit at the screen's left edge, one per band of the engine's classic layout.
        fun labels(): Int {
            val t = defaultJson.decodeFromString(Tree.serializer(), srv.request("GET", "/v1/tree", email = Seed.EMAIL, space = fam).second)
            val bands = LayoutCache.get(t, "classic")?.bands.orEmpty()
            return bands.count { b -> rule.onAllNodes(hasText("${b.from}")).fetchSemanticsNodes().any { it.boundsInRoot.left in 0f..30f } }
        }
        assertTrue(drawnBy("FogCanvasKt"))
        rule.onNodeWithTag("format-selector").performClick()
        rule.onNodeWithText("Classic Tree", substring = true).performClick()
        until { labels() >= 2 && db { spaces[fam]!!.layoutFormat } == "classic" }
        assertEquals("classic", LayoutPrefs.get(rule.activity))
        assertFalse(drawnBy("FogCanvasKt"))
        // Started again in classic, the start-up load shows the bands too.
        rule.activityRule.scenario.recreate()
        until { labels() >= 2 }
        rule.onNodeWithTag("format-selector").performClick()
        rule.onNodeWithText("(radial)", substring = true).performClick()
        until { db { spaces[fam]!!.layoutFormat } == "radial" && drawnBy("FogCanvasKt") && drawnBy("GhostLayerKt") }
        assertEquals(0, labels())
    }

    /** Frames Ivan, taps the "+" nearest his card and fills mother and father in the sheet. */
    private fun addParentsToIvan() {
        searchAndFrame("Ivan")
        rule.onNodeWithTag("wb-search-close").performClick()
        val ivan = center("Ivan")
        val plus = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.config.getOrNull(SemanticsProperties.Text) == null && it.size.width < 40 * rule.density.density }
            .minBy { (it.boundsInRoot.center - ivan).getDistance() }
        rule.onRoot().performTouchInput { click(plus.boundsInRoot.center) }
        waitFor(hasText(str(R.string.add_parents)))
        val given = rule.onAllNodes(hasText(str(R.string.field_given_name)) and hasSetTextAction())
        val surname = rule.onAllNodes(hasText(str(R.string.field_surname)) and hasSetTextAction())
        given[0].performTextInput("Vera"); surname[0].performTextInput("Orlova")
        given[1].performTextInput("Petr"); surname[1].performTextInput("Petrov")
        rule.onNodeWithText(str(R.string.action_save)).performScrollTo().performClick()
    }

    // J26: the board's "+" adds both parents with their union and Ivan's filiation.
    @Test fun j26_addParents() {
        board()
        addParentsToIvan()
        until(30_000) { db { filiations.values.any { it.childId == "p-ivan" } } }
        waitFor(name("Vera"))
        assertEquals(2, db { persons.values.count { it.str("given_name") in setOf("Vera", "Petr") } })
    }

    // J26: a server failure on the union deletes the created parents and shows the error.
    @Test fun j26_unionFailureRollsBack() {
        board()
        val n = db { persons.size }
        srv.failNext("/v1/unions", 500)
        addParentsToIvan()
        waitFor(hasText(str(R.string.err_api, 500)))
        until(10_000) { db { persons.size } == n }
        assertFalse(db { filiations.values.any { it.childId == "p-ivan" } })
    }
}
