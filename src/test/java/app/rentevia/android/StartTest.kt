/*
 * Checks that a signed-out launch of MainActivity shows the login screen with a clickable sign-in
 * button.
 */
package app.rentevia.android

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    /**
     * Order 0 reseeds the stub server, signs out and points the app at it before order 1 starts
     * MainActivity.
     */
    @get:Rule(order = 0) val env = StubEnv.rule()
    @get:Rule(order = 1) val rule = StubEnv.activityRule()

    // J1: signed out, the launcher activity shows the login screen with its sign-in button.
    @Test fun signedOutShowsLoginScreen() {
        val signIn = hasText(rule.activity.getString(R.string.login_sign_in)) and hasClickAction()
        // Polls for up to 10 s, because the button can appear only after sign-out state settles.
        rule.waitUntil(10_000) { rule.onAllNodes(signIn).fetchSemanticsNodes().isNotEmpty() }
        // Also fails if more than one node matches.
        rule.onNode(signIn).assertExists()
    }
}
