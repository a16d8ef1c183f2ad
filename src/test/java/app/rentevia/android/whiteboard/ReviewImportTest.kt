package app.rentevia.android.whiteboard

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.rentevia.android.R
import app.rentevia.android.StubEnv
import java.io.ByteArrayInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.backend.Db
import stubs.backend.Gedcom
import stubs.backend.Seed

/** Review, notifications and GEDCOM import through the app against the stub server: jobs J35-J39. */
@RunWith(AndroidJUnit4::class)
class ReviewImportTest {
    // The server is reseeded and the app signed out before MainActivity starts (StubEnv.rule).
    @get:Rule(order = 0) val env = StubEnv.rule(space = Seed.SPACE_FAMILY)
    @get:Rule(order = 1) val rule = StubEnv.activityRule()

    private val srv get() = StubEnv.server
    private val fam = Seed.SPACE_FAMILY
    private fun str(id: Int, vararg a: Any) = rule.activity.getString(id, *a)
    private fun count(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().size
    private fun waitFor(m: SemanticsMatcher) = rule.waitUntil(30_000) { count(m) > 0 }
    private fun click(m: SemanticsMatcher) {
        waitFor(m and isEnabled())
        // A node below the fold is scrolled into view first; nodes outside a scroller stay put.
        rule.onAllNodes(m and isEnabled())[0].apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }
    private fun text(s: String) = hasText(s) and !hasSetTextAction()
    private fun <T> db(f: Db.() -> T): T = synchronized(srv.db) { srv.db.f() }
    private fun until(f: () -> Boolean) = rule.waitUntil(30_000) { f() }

    private fun board(prep: () -> Unit = {}, wait: String = "Ivan") {
        prep()
        StubEnv.signIn()
        waitFor(hasText(wait, substring = true))
    }

    /** The bell's badge shows unread + pending; tapping it opens the notifications. */
    private fun openBell() {
        val ev = Json.parseToJsonElement(srv.request("GET", "/v1/events", email = Seed.EMAIL, space = fam).second).jsonObject
        val n = ev["unread_count"]!!.jsonPrimitive.int + ev["pending_decisions"]!!.jsonPrimitive.int
        click(hasText("$n") and hasClickAction())
        waitFor(hasText(str(R.string.notifications)))
    }

    /** The top-left control: the back arrow of the screen shown. */
    private fun back() {
        val ns = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        rule.onAllNodes(hasClickAction())[ns.indices.minBy { ns[it].boundsInRoot.top + ns[it].boundsInRoot.left }].performClick()
        rule.waitForIdle()
    }

    /** From a request back to a freshly loaded list: the detail's own refresh of the old list may
     *  have read the server before the last patch and still be running. */
    private fun reopenList() {
        back(); back()
        click(hasContentDescription(str(R.string.tab_crs)))
    }

    private fun patch(person: String, notes: String, email: String) =
        assertEquals(200, srv.request("PATCH", "/v1/persons/$person", """{"notes":"$notes"}""", email = email, space = fam).first)

    private fun crRow(target: String, status: String) =
        hasText("${str(R.string.cr_kind_update)} — $target") and hasText(status, substring = true) and hasClickAction()

    /** Plays the document picker: answers the OpenDocument request with a file of [bytes]. */
    private fun pickFile(name: String, bytes: ByteArray) {
        click(hasText(str(R.string.import_pick_file)))
        val uri = Uri.parse("content://app.rentevia.test/$name")
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        val req = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.action)
        shadowOf(rule.activity).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }

    // J35: the reviewer comments and approves (the change lands in the tree), rejects the next
    // request; the author withdraws one request and amends another.
    @Test fun j35_voteCommentWithdrawAmend() {
        board()
        openBell()
        click(hasContentDescription(str(R.string.tab_crs)))
        val pending = str(R.string.status_pending)
        click(crRow("Anna Petrova", "$pending · Boris Petrov"))
        waitFor(hasText(str(R.string.cr_vote_up)))
        rule.onNode(hasSetTextAction()).performTextInput("Looks right")
        click(hasClickAction() and hasAnySibling(hasSetTextAction()))
        waitFor(text("Looks right"))
        // The board's tree reload after the vote fails: the vote stands and the load error shows.
        srv.failNext("/v1/tree", 500, method = "GET")
        click(hasText(str(R.string.cr_vote_up)))
        waitFor(hasText(str(R.string.status_merged)))
        waitFor(hasText(str(R.string.error_load_failed)))
        assertTrue(db { crs[Seed.CR_PENDING]!!.comments.any { it.body == "Looks right" } })
        assertTrue("12.05.1988" in db { persons["p-anna"]!!.f["birth"].toString() })

        patch("p-anna", "Pianist", Seed.REVIEWER_EMAIL)
        reopenList()
        click(crRow("Anna Petrova", "$pending · Boris Petrov"))
        click(hasText(str(R.string.cr_vote_down)))
        waitFor(hasText(str(R.string.status_rejected)))
        assertEquals(null, db { persons["p-anna"]!!.str("notes") })

        patch("p-boris", "Chess player", Seed.EMAIL)
        reopenList()
        click(crRow("Boris Petrov", "$pending · Anna Petrova"))
        click(hasText(str(R.string.cr_withdraw)))
        waitFor(hasText(str(R.string.status_withdrawn)))
        assertTrue(db { crs.values.any { it.patch?.get("notes").toString() == "\"Chess player\"" && it.status == "withdrawn" } })

        patch("p-boris", "Chess coach", Seed.EMAIL)
        reopenList()
        click(crRow("Boris Petrov", "$pending · Anna Petrova"))
        waitFor(hasText(str(R.string.cr_edit_draft_action)))
        rule.onNode(hasText(str(R.string.cr_edit_draft_action))).performScrollTo().performClick()
        val notes = hasSetTextAction() and hasText(str(R.string.field_notes))
        waitFor(notes)
        rule.onNode(notes).performScrollTo().performTextReplacement("Chess champion")
        rule.onNode(hasText(str(R.string.action_save)) and hasClickAction()).performScrollTo().performClick()
        until { db { crs.values.any { it.status == "pending" && it.patch?.get("notes").toString() == "\"Chess champion\"" } } }
        until { count(notes) == 0 }
    }

    // J36: the feed lists the seeded events, "mine" hides others' events, the pending count shows,
    // read-all clears the unread part of the badge, and a tapped event opens its change request.
    @Test fun j36_notificationsFeed() {
        board()
        val opened = "Boris Petrov ${str(R.string.verb_cr_open)} — Anna Petrova"
        val edited = "Boris Petrov ${str(R.string.verb_update)} — Tatiana Petrova"
        openBell()
        waitFor(hasText(opened) and hasText(str(R.string.notif_needs_decision)))
        waitFor(hasText(str(R.string.notif_pending, 1)))
        assertEquals(0, count(hasText(edited)))
        click(hasText(str(R.string.notif_all_events)))
        waitFor(hasText(edited))
        click(hasContentDescription(str(R.string.notif_read_all)))
        until { db { events.filter { it.spaceId == fam }.all { "u-anna" in it.readBy } } }
        click(hasContentDescription(str(R.string.cancel)))
        click(hasText("1") and hasClickAction())
        click(hasText(opened))
        waitFor(hasText(str(R.string.cr_vote_up)))
        assertTrue(count(hasText(str(R.string.status_pending))) > 0)
    }

    // J37: the change-request list shows the caller's requests (to decide and own) and opens one.
    @Test fun j37_crListOpensOne() {
        board(prep = { patch("p-boris", "Chess player", Seed.EMAIL) })
        openBell()
        click(hasContentDescription(str(R.string.tab_crs)))
        waitFor(crRow("Anna Petrova", "Boris Petrov") and hasText(str(R.string.cr_list_needs_decision)))
        click(crRow("Boris Petrov", "${str(R.string.status_pending)} · Anna Petrova"))
        waitFor(hasText(str(R.string.cr_withdraw)))
        waitFor(hasText("Anna Petrova"))
    }

    // J38: from the forced fill's skip, an empty file is refused; a GEDCOM file adds its persons,
    // the candidates list filters, and picking one makes it my card, shown on the board.
    @Test fun j38_importAndPickMe() {
        board(prep = { db { persons["p-anna"]!!.f.remove("given_name") } }, wait = str(R.string.onboarding_title))
        click(hasText(str(R.string.action_skip)))
        waitFor(hasText(str(R.string.import_intro)))
        pickFile("empty.ged", ByteArray(0))
        waitFor(hasText(str(R.string.import_err_empty_file)))
        pickFile("family.ged", GED.toByteArray())
        waitFor(hasText(str(R.string.import_whoami_title)))
        waitFor(hasText(str(R.string.import_left_out_note, 2)))
        assertTrue(db { persons.values.any { it.spaceId == fam && it.name == "Maria Ivanova" } })
        rule.onNode(hasSetTextAction()).performTextInput("Petr")
        until { count(hasText("Maria Ivanova")) == 0 }
        // The tree's reload after the pick fails: the load error shows, and its Retry loads the tree.
        srv.failNext("/v1/tree", 500, method = "GET")
        click(hasText("Petr Ivanov") and hasClickAction())
        val petr = db { persons.values.single { it.spaceId == fam && it.name == "Petr Ivanov" }.id }
        until { db { spaces[fam]!!.members["u-anna"]!!.personId } == petr }
        until { count(hasText(str(R.string.import_whoami_title))) == 0 }
        click(hasText(str(R.string.retry)))
        waitFor(hasText("Petr", substring = true) and !hasSetTextAction())
        assertEquals(0, count(hasText(str(R.string.onboarding_title))))
    }

    // J39: the import report (opened from its event) lists the left-out rows; filling one adds its
    // person (a refused try shows the limit text first), dismissing the other settles it.
    @Test fun j39_importReportFillAndDismiss() {
        var rep = ""
        board(prep = { rep = db { Gedcom(this, spaces[fam]!!, "u-anna").run(GED.toByteArray()).report.id } })
        openBell()
        click(hasText(str(R.string.event_import_with_report, 2, 2, 2)))
        waitFor(hasText("${str(R.string.import_kind_incomplete)} · 2"))
        waitFor(hasText("Ivanov"))
        waitFor(hasText("Vera Ivanova"))
        srv.failNext("/v1/import/reports/$rep/rows/r1/resolve", 400, detail = "too_many_persons")
        click(hasText(str(R.string.import_action_fill)))
        rule.onNode(hasSetTextAction() and hasText(str(R.string.field_given_name))).performTextInput("Fedor")
        click(hasText(str(R.string.import_action_to_tree)))
        waitFor(hasText(str(R.string.import_err_persons_limit)))
        click(hasText(str(R.string.import_action_to_tree)))
        until { db { reports[rep]!!.rows[0].status } == "resolved" }
        assertEquals("Fedor Ivanov", db { persons[reports[rep]!!.rows[0].resolvedPersonId!!]!!.name })
        // The server settles the row before the app applies its answer: until then the filled
        // row's own dismiss button is still the first one.
        waitFor(hasText("${str(R.string.import_kind_incomplete)} · 1"))
        click(hasText(str(R.string.import_action_dismiss)))
        until { db { reports[rep]!!.rows[1].status } == "dismissed" }
        assertFalse(db { persons.values.any { it.name == "Vera Ivanova" } })
        waitFor(hasText(str(R.string.import_report_empty)))
    }

    private companion object {
        val GED = """
            0 HEAD
            1 CHAR UTF-8
            0 @I1@ INDI
            1 NAME Petr /Ivanov/
            1 SEX M
            1 BIRT
            2 DATE 1950
            0 @I2@ INDI
            1 NAME Maria /Ivanova/
            1 SEX F
            0 @I3@ INDI
            1 NAME /Ivanov/
            1 SEX M
            0 @I4@ INDI
            1 NAME Vera /Ivanova/
            0 @F1@ FAM
            1 HUSB @I1@
            1 WIFE @I2@
            1 CHIL @I3@
            1 CHIL @I4@
            0 TRLR
        """.trimIndent()
    }
}
