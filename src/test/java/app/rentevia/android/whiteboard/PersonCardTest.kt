package app.rentevia.android.whiteboard

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.rentevia.android.R
import app.rentevia.android.StubEnv
import app.rentevia.android.core.TreeCache
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.backend.Seed

/** The person card (jobs J27-J34), opened from the board as a signed-in user does, against the stub server. */
@RunWith(AndroidJUnit4::class)
class PersonCardTest {
    // The server is reseeded and the app signed out before MainActivity starts.
    @get:Rule(order = 0) val env = StubEnv.rule(Seed.SPACE_FAMILY)
    @get:Rule(order = 1) val rule = StubEnv.activityRule()
    private val s get() = StubEnv.server

    @Before fun signIn() = StubEnv.signIn()

    private fun str(id: Int, vararg args: Any): String = rule.activity.getString(id, *args)
    private fun name(id: String) = synchronized(s.db) { s.db.persons[id]!!.name }
    private fun shows(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(m: SemanticsMatcher) = rule.waitUntil(15_000) { shows(m) }
    private fun waitText(t: String) = waitFor(hasText(t, substring = true))
    private fun waitServer(cond: () -> Boolean) = rule.waitUntil(15_000) { synchronized(s.db) { cond() } }
    private fun click(t: String) =
        rule.onAllNodes(hasText(t) and hasClickAction()).onLast().apply { runCatching { performScrollTo() } }.performClick()
    private fun tapIcon(desc: String) = rule.onNode(hasContentDescription(desc) and hasClickAction()).performClick()
    private fun type(label: String, value: String) =
        rule.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextReplacement(value)

    /** Finds the card with the board's search (it frames the hit), then a tap selects it and a second tap opens it. */
    private fun openCard(id: String) {
        val n = name(id)
        val card = hasText(n, substring = true) and !hasSetTextAction()
        waitFor(card)
        rule.onNodeWithTag("wb-search-open").performClick()
        rule.onNodeWithTag("wb-search-field").performTextInput(n)
        rule.onNodeWithTag("wb-search-field").performImeAction()
        rule.waitForIdle()
        rule.onNodeWithTag("wb-search-close").performClick()
        repeat(2) { rule.onAllNodes(card)[0].performClick(); rule.waitForIdle() }
        waitText(str(R.string.photos_title))
    }

    private fun back() = tapIcon(str(R.string.back))

    // J27: header (name, years, sex), relatives that open their own cards, the review lock, back.
    @Test fun cardShowsHeaderRelativesAndLock() {
        openCard("p-ivan")
        waitText("1931 – 2004")
        waitText(str(R.string.sex_male))
        listOf(R.string.person_spouses, R.string.person_children).forEach { waitText(str(it)) }
        listOf("p-olga", "p-nikolai").forEach { waitFor(hasText(name(it)) and hasClickAction()) }
        click(name("p-nikolai"))
        waitText(str(R.string.person_parents))
        waitFor(hasText(name("p-anna")) and hasClickAction())
        click(name("p-anna"))
        // Anna's birth has an open change request in which she is the reviewer.
        waitText(str(R.string.review_pending_title))
        waitText(str(R.string.review_open))
        back()
        back()
        waitText("1931 – 2004")
        back()
        rule.waitUntil(15_000) { !shows(hasText(str(R.string.photos_title))) }
    }

    // J28: an edit saves and the board shows it; a stale copy is refused; a claimed card goes to review.
    @Test fun editSavesStaleIsRefusedAndReviewOpensRequest() {
        openCard("p-tatiana")
        tapIcon(str(R.string.action_edit))
        type(str(R.string.field_given_name), "Tanya")
        click(str(R.string.action_save))
        waitServer { s.db.persons["p-tatiana"]!!.str("given_name") == "Tanya" }
        back()
        waitText(name("p-tatiana"))

        synchronized(s.db) { s.db.persons["p-tatiana"]!!.updatedAt = "2001-01-01T00:00:00Z" }
        openCard("p-tatiana")
        tapIcon(str(R.string.action_edit))
        type(str(R.string.field_given_name), "Tata")
        click(str(R.string.action_save))
        waitText(str(R.string.err_edit_stale))
        click(str(R.string.action_cancel))
        back()

        openCard("p-boris")
        tapIcon(str(R.string.action_edit))
        type(str(R.string.field_given_name), "Borya")
        click(str(R.string.action_send_for_review))
        waitText(str(R.string.change_sent_for_review))
        waitServer { s.db.crs.values.any { it.personId == "p-boris" && it.kind == "update" && it.status == "pending" } }
        click(str(R.string.action_ok))
        waitText(str(R.string.card_info_history))
    }

    // J29: a spouse, then a child of that union; a failed link deletes the person just created.
    @Test fun addSpouseThenChildAndRollBackFailedLink() {
        openCard("p-tatiana")
        tapIcon(str(R.string.add_relative))
        click(str(R.string.add_spouse))
        type(str(R.string.field_given_name), "Pyotr")
        click(str(R.string.action_save))
        fun pyotrUnion() = s.db.persons.values.firstOrNull { it.str("given_name") == "Pyotr" }
            ?.let { p -> s.db.unions.values.firstOrNull { setOf(it.a, it.b) == setOf("p-tatiana", p.id) } }
        waitServer { pyotrUnion() != null }
        val (union, pyotr) = synchronized(s.db) { pyotrUnion()!!.let { it.id to it.b } }
        // A relative listed on the card, not the sheet's text field that still holds the name.
        fun listed(id: String) = waitFor(hasText(name(id)) and hasClickAction() and !hasSetTextAction())
        listed(pyotr)

        tapIcon(str(R.string.add_relative))
        click(str(R.string.add_child))
        waitText(str(R.string.second_parent))
        type(str(R.string.field_given_name), "Vera")
        click(str(R.string.sex_female))
        click(str(R.string.action_save))
        fun vera() = s.db.persons.values.firstOrNull { it.str("given_name") == "Vera" }
        waitServer { vera()?.let { v -> s.db.filiations.values.any { it.childId == v.id && it.unionId == union } } == true }
        listed(synchronized(s.db) { vera()!!.id })

        s.failNext("/v1/unions", 500)
        tapIcon(str(R.string.add_relative))
        click(str(R.string.add_spouse))
        type(str(R.string.field_given_name), "Gleb")
        click(str(R.string.action_save))
        waitText(str(R.string.err_api, 500))
        synchronized(s.db) { assertTrue(s.db.persons.values.none { it.str("given_name") == "Gleb" }) }
    }

    private fun jpeg(color: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    // The gallery's tiles: photos first, the add tile last.
    private val tiles = hasClickAction() and hasParent(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))

    // The threads that opened a picked image: its decode and encode belong off the main thread.
    private val openedOn = mutableListOf<Thread>()

    private fun pick(uri: Uri, color: Int) {
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) {
            synchronized(openedOn) { openedOn.add(Thread.currentThread()) }
            jpeg(color).inputStream()
        }
        rule.onAllNodes(tiles).onLast().performClick()
        rule.waitForIdle()
        val act = shadowOf(rule.activity)
        val req = act.nextStartedActivityForResult
        act.receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun photos() = synchronized(s.db) { s.db.photos.values.filter { it.personId == "p-tatiana" }.sortedBy { it.sortOrder } }

    // J30: upload two picked images, make the second main (the card's avatar URL follows), delete the first.
    @Test fun uploadSetMainAndDeletePhotos() {
        openCard("p-tatiana")
        pick(Uri.parse("content://media/picked/1"), Color.RED)
        waitServer { s.db.photos.values.count { it.personId == "p-tatiana" } == 1 }
        rule.waitUntil(15_000) { rule.onAllNodes(tiles).fetchSemanticsNodes().size == 2 }
        pick(Uri.parse("content://media/picked/2"), Color.BLUE)
        waitServer { s.db.photos.values.count { it.personId == "p-tatiana" } == 2 }
        assertFalse(synchronized(openedOn) { openedOn.any { it == Looper.getMainLooper().thread } })
        rule.waitUntil(15_000) { rule.onAllNodes(tiles).fetchSemanticsNodes().size == 3 }

        val second = photos()[1]
        rule.onAllNodes(tiles)[1].performClick()
        click("Сделать главным")
        waitServer { s.db.photos[second.id]!!.isMain }
        val url = synchronized(s.db) { s.db.photoUrl(second) }
        rule.waitUntil(15_000) {
            TreeCache.load(rule.activity)?.tree?.persons?.first { it.id == "p-tatiana" }?.mainPhotoUrl == url
        }

        rule.onAllNodes(tiles)[0].performClick()
        click("Удалить")
        waitServer { s.db.photos.values.count { it.personId == "p-tatiana" } == 1 }
        assertEquals(listOf(second.id), photos().map { it.id })
    }

    // J31: share hands an invite URL with a fresh token to the ACTION_SEND chooser.
    @Test fun shareStartsChooserWithInviteUrl() {
        openCard("p-tatiana")
        tapIcon(str(R.string.invite_action))
        val act = shadowOf(rule.activity)
        rule.waitUntil(15_000) { act.peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        @Suppress("DEPRECATION")
        val send = act.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val token = synchronized(s.db) { s.db.persons["p-tatiana"]!!.inviteToken }
        assertEquals("${s.apiBase}/v1/invites/$token", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    // J32: resetting Boris's invite unlinks his account; the card reloads without the reset button.
    @Test fun resetInviteShowsDoneAndReloads() {
        openCard("p-boris")
        click(str(R.string.reset_invite))
        click(str(R.string.reset_invite))
        waitText(str(R.string.reset_invite_done))
        synchronized(s.db) { assertNull(s.db.claimer(s.db.persons["p-boris"]!!)) }
        click("OK")
        rule.waitUntil(15_000) { !shows(hasText(str(R.string.reset_invite))) }
    }

    // J33: a childless unclaimed person is deleted and the card closes; a claimed one gets a request.
    @Test fun deleteRemovesOrOpensRequest() {
        val tatiana = name("p-tatiana")
        openCard("p-tatiana")
        click(str(R.string.delete_person))
        click(str(R.string.delete_person))
        waitServer { "p-tatiana" !in s.db.persons }
        rule.waitUntil(15_000) { !shows(hasText(str(R.string.photos_title))) }
        // The board reloads without her and lays out again (which recenters) before the next card is sought.
        rule.waitUntil(15_000) { !shows(hasText(tatiana, substring = true)) && shows(hasText(str(R.string.align))) }

        openCard("p-boris")
        click(str(R.string.delete_person))
        click(str(R.string.delete_person))
        waitText(str(R.string.delete_cr_opened_rev, synchronized(s.db) { s.db.user(Seed.REVIEWER_EMAIL)!!.name }))
        waitServer { s.db.crs.values.any { it.personId == "p-boris" && it.kind == "delete" && it.status == "pending" } }
        click("OK")
        rule.waitUntil(15_000) { !shows(hasText(str(R.string.photos_title))) }
    }

    // J34: the card info lists both changes of a person changed twice (once in the edit sheet),
    // each naming only the field it changed, and opens one's request.
    @Test fun cardInfoListsHistoryAndOpensRequest() {
        openCard("p-olga")
        tapIcon(str(R.string.action_edit))
        type(str(R.string.field_notes), "one")
        click(str(R.string.action_save))
        waitServer { s.db.persons["p-olga"]!!.str("notes") == "one" }
        val (code, _) = s.request("PATCH", "/v1/persons/p-olga", """{"notes":"two"}""", Seed.EMAIL, Seed.SPACE_FAMILY)
        assertEquals(200, code)
        tapIcon(str(R.string.card_info_title))
        waitText(str(R.string.card_info_history))
        val changed = hasText("${str(R.string.card_info_changed)} ${str(R.string.field_notes)}") and hasClickAction()
        rule.waitUntil(15_000) { rule.onAllNodes(changed).fetchSemanticsNodes().size == 2 }
        rule.onAllNodes(changed)[0].performClick()
        waitText(str(R.string.cr_status))
    }
}
