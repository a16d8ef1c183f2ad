package app.rentevia.android.auth

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.rentevia.android.AppSteps
import app.rentevia.android.R
import app.rentevia.android.StubEnv
import app.rentevia.android.core.Space
import app.rentevia.android.core.SpaceChoice
import com.google.firebase.auth.FirebaseAuth
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import stubs.backend.Seed
import stubs.device.DeviceCredentials

/** The login screen against the stub server: jobs J2, J5-J11. */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [DeviceCredentials::class])
class LoginTest : AppSteps {
    // Reseeded, signed out and pointed at the server before MainActivity starts, with the family space chosen.
    @get:Rule(order = 0) val env = StubEnv.rule(space = Seed.SPACE_FAMILY)
    @get:Rule(order = 1) override val rule = StubEnv.activityRule()

    private fun signIn(email: String, password: String) {
        type(R.string.login_email, email); type(R.string.login_password, password); click(str(R.string.login_sign_in))
    }
    // The link reaching the running activity. ActivityScenario knows its activity by the launch
    // intent, so that intent is put back for the rule to close the activity.
    private fun deliver(link: String) = rule.runOnUiThread {
        val launch = rule.activity.intent
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        ReflectionHelpers.callInstanceMethod<Unit>(rule.activity, "onNewIntent", ClassParameter.from(Intent::class.java, view))
        rule.activity.intent = launch
        StubEnv.idle()
    }

    // J2: a rentevia://auth link with a token signs in; one with oauth_error=mfa_required shows why not.
    @Test fun deepLinkSignsInOrShowsRefusal() {
        deliver("rentevia://auth?token=" + srv.customToken(Seed.EMAIL))
        waitFor("Ivan")
        StubEnv.signOut()
        deliver("rentevia://auth?oauth_error=mfa_required")
        waitFor(str(R.string.err_oauth_mfa_required))
    }

    // J5: a wrong password is refused with its message; the right one reaches the board.
    @Test fun emailSignIn() {
        signIn(Seed.EMAIL, "wrong-pass")
        waitFor(str(R.string.err_wrong_credentials))
        signIn(Seed.EMAIL, Seed.PASSWORD)
        waitFor("Ivan")
    }

    // J6: a TOTP account gets the code entry; a wrong code is refused, the current one signs in.
    @Test fun secondFactor() {
        SpaceChoice.choose(rule.activity, Space(Seed.SPACE_SMALL, Seed.SPACE_SMALL))
        signIn(Seed.MFA_EMAIL, Seed.MFA_PASSWORD)
        waitFor(str(R.string.mfa_prompt))
        type(R.string.mfa_prompt, "000000"); click(str(R.string.login_sign_in))
        waitFor(str(R.string.err_mfa_wrong))
        type(R.string.mfa_prompt, srv.totpCode(Seed.MFA_SECRET)); click(str(R.string.login_sign_in))
        waitFor("Sergei")
    }

    // J7: the reset form sends the link through the backend.
    @Test fun passwordReset() {
        click(str(R.string.forgot_password))
        type(R.string.login_email, Seed.EMAIL)
        click(str(R.string.reset_send))
        waitFor(str(R.string.reset_sent))
        assertEquals("reset", synchronized(srv.db) { srv.db.mails.single { it.to == Seed.EMAIL }.kind })
    }

    // J8: a backup code signs in once; the same code again is refused.
    @Test fun backupCode() {
        val code = srv.backupCodes(Seed.EMAIL).first()
        repeat(2) { round ->
            click(str(R.string.backup_code_link))
            type(R.string.login_email, Seed.EMAIL); type(R.string.login_password, Seed.PASSWORD)
            type(R.string.backup_code_hint, code)
            click(str(R.string.backup_sign_in))
            if (round == 0) { waitFor("Ivan"); StubEnv.signOut() } else waitFor(str(R.string.err_wrong_credentials))
        }
    }

    // J9: Google sign-in with the device's Google account (the build hides the button, so through the view model).
    @Test fun googleSignIn() {
        shadowOf(AccountManager.get(rule.activity)).addAccount(Account(Seed.EMAIL, "com.google"))
        val vm = ViewModelProvider(rule.activity)[AuthViewModel::class.java]
        rule.runOnUiThread { vm.viewModelScope.launch { vm.signInWithGoogle(rule.activity) } }
        waitFor("Ivan")
        assertTrue(FirebaseAuth.getInstance().currentUser!!.providerData.any { it.providerId == "google.com" })
    }

    // J10: a passkey registered on this device signs in without a password.
    @Test fun passkeySignIn() {
        StubEnv.signIn()
        waitFor("Ivan")
        val vm = ViewModelProvider(rule.activity)[AuthViewModel::class.java]
        var saved: Boolean? = null
        rule.runOnUiThread { vm.viewModelScope.launch { saved = vm.registerPasskey(rule.activity, "Phone") } }
        rule.waitUntil(20_000) { StubEnv.idle(); saved != null }
        assertEquals(true, saved)
        StubEnv.signOut()
        click(str(R.string.login_with_passkey))
        waitFor("Ivan")
    }

    // J11: a bridge button opens the provider's start page in a Custom Tab; the browser's answer signs in.
    @Test fun bridgeProvider() {
        rule.onNode(hasContentDescription("X")).performScrollTo().performClick()
        val tab = shadowOf(rule.activity).nextStartedActivity
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        val uri = tab.data!!
        assertEquals("${StubEnv.apiBase}/v1/auth/oauth/x/start?platform=android", uri.toString())
        // The browser: follows the start page to its rentevia://auth redirect and hands that to the app.
        val page = URL(srv.base + uri.path + "?" + uri.query).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        deliver(page.getHeaderField("Location"))
        waitFor("Ivan")
    }
}
