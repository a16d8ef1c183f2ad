package app.rentevia.android

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import app.rentevia.android.core.Space
import app.rentevia.android.core.SpaceChoice
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.backend.Seed
import stubs.backend.StubServer

/** Shared test support: the stub server (once per JVM), the app pointed at it, sign-in through the Firebase stand-in. */
object StubEnv {
    val server: StubServer by lazy { StubServer().start() }
    val apiBase: String get() = server.apiBase

    /** Reseeds the server, points the app at it and signs out; [space] is saved as the space choice. */
    fun setUp(space: String? = null): StubServer {
        server.reset()
        freshViewModels()
        System.setProperty("rentevia.identity.url", server.identityUrl)
        app.rentevia.android.store.SelfUpdater.latestUrl = server.latestUrl
        signOut()
        pointApp()
        space?.let { SpaceChoice.choose(ApplicationProvider.getApplicationContext(), Space(it, it)) }
        return server
    }

    /** HostManager sets baseUrl when the Application is created, so this runs after it. */
    fun pointApp() {
        ApplicationProvider.getApplicationContext<RenteviaApp>().container.api.baseUrl = server.apiBase
    }

    /** As a rule ordered before the compose rule, the app points at the server before MainActivity starts. */
    fun rule(space: String? = null) = object : ExternalResource() {
        override fun before() { setUp(space) }
        override fun after() { signOut(); freshViewModels() }
    }

    /** AndroidViewModelFactory keeps the first Application it was given, and each test has its own:
     *  cleared, the next activity's view models get the Application they run in. */
    fun freshViewModels() =
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)

    fun signIn(email: String = Seed.EMAIL, password: String = Seed.PASSWORD) {
        pointApp()
        await(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password))
    }

    fun signOut() {
        FirebaseAuth.getInstance().signOut()
        idle()
    }

    /** Waits for [task] while running the main looper (listeners may post there); rethrows its failure. */
    fun <T> await(task: Task<T>, ms: Long = 20_000): T {
        val end = System.currentTimeMillis() + ms
        while (!task.isComplete && System.currentTimeMillis() < end) { idle(); Thread.sleep(5) }
        check(task.isComplete) { "task timed out" }
        idle()
        task.exception?.let { throw it }
        return task.result
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/** The steps the sign-in and account tests share, on their MainActivity compose rule. */
interface AppSteps {
    val rule: AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>
    val srv: StubServer get() = StubEnv.server
    fun str(id: Int, vararg a: Any): String = rule.activity.getString(id, *a)
    fun count(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().size
    fun waitFor(t: String) = rule.waitUntil(30_000) { count(hasText(t, substring = true)) > 0 }
    fun click(t: String) = rule.onAllNodes(hasText(t) and hasClickAction())[0].performScrollTo().performClick()
    fun type(label: Int, t: String, i: Int = 0) =
        rule.onAllNodes(hasText(str(label)) and hasSetTextAction())[i].performScrollTo().performTextReplacement(t)
}
