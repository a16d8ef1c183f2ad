package app.rentevia.android.auth

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.rentevia.android.AppSteps
import app.rentevia.android.R
import app.rentevia.android.RenteviaApp
import app.rentevia.android.StubEnv
import app.rentevia.android.core.AppLanguage
import app.rentevia.android.core.LanguagePrefs
import app.rentevia.android.core.Space
import app.rentevia.android.core.SpaceChoice
import app.rentevia.android.core.ThemeMode
import app.rentevia.android.core.ThemePrefs
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.Seed
import stubs.device.DeviceCredentials

/** The account screen, opened from the board as Anna, against the stub server: jobs J12-J18. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [DeviceCredentials::class])
class AccountTest : AppSteps {
    // Reseeded and signed out, with the family space chosen, before MainActivity starts.
    @get:Rule(order = 0) val env = StubEnv.rule(space = Seed.SPACE_FAMILY)
    @get:Rule(order = 1) override val rule = StubEnv.activityRule()

    // A dialog's buttons sit in no scroller.
    private fun inDialog(t: String) = rule.onAllNodes(hasText(t) and hasClickAction() and hasAnyAncestor(isDialog()))[0].performClick()
    private val signInButton get() = hasText(str(R.string.login_sign_in)) and hasClickAction()
    private fun <T> db(f: stubs.backend.Db.() -> T): T = synchronized(srv.db) { srv.db.f() }

    @Before fun openAccount() {
        StubEnv.signIn()
        rule.waitUntil(20_000) { count(hasText("Ivan", substring = true)) > 0 }
        // The board's account button (no description) is the rightmost button of its top bar.
        val top = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().filter { it.boundsInRoot.bottom < 120f }
        val id = top.maxBy { it.boundsInRoot.right }.id
        rule.onNode(SemanticsMatcher("account button") { it.id == id }).performClick()
        waitFor(str(R.string.appearance_title))
    }

    // J12: the password changes after the current one is confirmed; the new one then signs in.
    @Test fun changePassword() {
        type(R.string.pw_current, Seed.PASSWORD); type(R.string.pw_new, "anna-pass-2")
        click(str(R.string.change_pw_save))
        waitFor(str(R.string.change_pw_done))
        click(str(R.string.action_sign_out))
        type(R.string.login_email, Seed.EMAIL); type(R.string.login_password, "anna-pass-2")
        click(str(R.string.login_sign_in))
        // Sign-out forgot the space choice, so the app may ask for a space: signed in is enough here.
        rule.waitUntil(20_000) { FirebaseAuth.getInstance().currentUser != null && count(signInButton) == 0 }
    }

    // J13: an email change sends its confirm letter; an address in use is refused with its message.
    @Test fun changeEmail() {
        type(R.string.pw_current, Seed.PASSWORD, 1); type(R.string.email_new, "anna.new@rentevia.test")
        click(str(R.string.change_email_save))
        waitFor(str(R.string.change_email_sent, "anna.new@rentevia.test"))
        assertEquals("change", db { mails.single { it.to == "anna.new@rentevia.test" }.kind })
        type(R.string.pw_current, Seed.PASSWORD, 1); type(R.string.email_new, Seed.REVIEWER_EMAIL)
        click(str(R.string.change_email_save))
        waitFor(str(R.string.err_email_in_use))
    }

    // J14: the theme applies at once and is kept; the language choice shows the app in that language.
    @Test fun themeAndLanguage() {
        val container = (rule.activity.application as RenteviaApp).container
        click(str(R.string.theme_dark))
        rule.onNode(hasText(str(R.string.theme_dark)) and hasClickAction()).assertIsSelected()
        assertEquals(ThemeMode.DARK, container.themeMode)
        assertEquals(ThemeMode.DARK, ThemePrefs.get(rule.activity))
        click("Русский")
        assertEquals(AppLanguage.RU, LanguagePrefs.get())
        // Robolectric applies no per-app locale to resources; the qualifier stands in for it on recreate.
        RuntimeEnvironment.setQualifiers("ru")
        rule.activityRule.scenario.recreate()
        waitFor("Выйти")
        LanguagePrefs.set(AppLanguage.AUTO)
    }

    // J15: TOTP enrolment (open in app, copy, a wrong then a right code), then turning it off.
    @Test fun totpEnrolAndDisable() {
        click(str(R.string.twofa_enable))
        waitFor(str(R.string.twofa_manual_key))
        val secret = rule.onAllNodes(SemanticsMatcher("base32 secret") { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { Regex("[A-Z2-7]{16,}").matches(it.text) } == true
        }).fetchSemanticsNodes().single().config[SemanticsProperties.Text].first().text
        click(str(R.string.twofa_open_app))
        assertTrue(shadowOf(rule.activity.application).nextStartedActivity.dataString!!.startsWith("otpauth://totp/"))
        click(str(R.string.action_copy))
        val clip = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(secret, clip.primaryClip!!.getItemAt(0).text.toString())
        type(R.string.twofa_enroll_step2, "000000")
        click(str(R.string.action_ok))
        waitFor(str(R.string.err_mfa_wrong))
        type(R.string.twofa_enroll_step2, srv.totpCode(secret))
        click(str(R.string.action_ok))
        waitFor(str(R.string.twofa_disable))
        assertEquals(1, db { user(Seed.EMAIL)!!.totp.size })
        click(str(R.string.twofa_disable))
        inDialog(str(R.string.twofa_disable))
        waitFor(str(R.string.twofa_enable))
        assertEquals(0, db { user(Seed.EMAIL)!!.totp.size })
    }

    // J16: a passkey made on this device is listed, and deleting it removes it.
    @Test fun addAndDeletePasskey() {
        // The row's "Delete" itself, not "Delete account".
        val delete = hasText(str(R.string.photo_delete)) and hasClickAction()
        click(str(R.string.passkey_add))
        rule.waitUntil(20_000) { count(delete) > 0 }
        assertEquals(1, db { webauthn.size })
        click(str(R.string.photo_delete))
        rule.waitUntil(20_000) { count(delete) == 0 }
        assertEquals(0, db { webauthn.size })
    }

    // J17: generating backup codes shows them once and the count left.
    @Test fun generateBackupCodes() {
        waitFor(str(R.string.backup_codes_none))
        click(str(R.string.backup_generate))
        waitFor(str(R.string.backup_codes_remaining, 10))
        waitFor(str(R.string.backup_codes_save_note))
        db { user(Seed.EMAIL)!!.backup }.forEach { waitFor(it) }
    }

    // J18: sign-out returns to the login screen; so does deleting the account, which is then gone.
    @Test fun signOutAndDeleteAccount() {
        click(str(R.string.action_sign_out))
        rule.waitUntil(20_000) { count(signInButton) > 0 }
        // Sign-out forgets the space choice (AuthViewModel.signOut): made again, the board opens without the chooser.
        SpaceChoice.choose(rule.activity, Space(Seed.SPACE_FAMILY, Seed.SPACE_FAMILY))
        openAccount()
        click(str(R.string.delete_account))
        inDialog(str(R.string.delete_account))
        rule.waitUntil(20_000) { count(signInButton) > 0 }
        assertNull(db { user(Seed.EMAIL) })
    }
}
