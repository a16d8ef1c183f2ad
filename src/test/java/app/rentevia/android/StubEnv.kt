package app.rentevia.android

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
import kotlin.coroutines.AbstractCoroutineContextKey
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Runnable
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import kotlinx.coroutines.test.TestDispatcher
import kotlinx.coroutines.test.UnconfinedTestDispatcher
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

    /** MainActivity's compose rule, its effects on [MainThreadDispatcher]. */
    @OptIn(ExperimentalTestApi::class)
    fun activityRule() = createAndroidComposeRule<MainActivity>(MainThreadDispatcher())

    /** A compose rule for an activity the test starts, its effects on [MainThreadDispatcher]. */
    @OptIn(ExperimentalTestApi::class)
    fun emptyRule() = createEmptyComposeRule(MainThreadDispatcher())
}

/** The compose rules' effect dispatcher. Effects resume on the main thread, as under the app's own
 *  dispatcher, also after a network call or a withContext that ended on a worker; under the rules'
 *  default they go on on that worker, and Compose then touches the views from there. The rule's own
 *  coroutines (runTest's and the frame clock's, whose interceptor is this) stay unconfined. */
// TestDispatcher's constructor is internal to kotlinx-coroutines-test; the compose rule takes no other kind.
@Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
class MainThreadDispatcher : TestDispatcher() {
    override val scheduler = TestCoroutineScheduler()
    private val unconfined = UnconfinedTestDispatcher(scheduler)
    private val queued = StandardTestDispatcher(scheduler)
    private fun rulesOwn(context: CoroutineContext) = context[ContinuationInterceptor] === this
    override fun isDispatchNeeded(context: CoroutineContext) = !rulesOwn(context)
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        when {
            rulesOwn(context) -> unconfined.dispatch(context, block)
            Looper.myLooper() == Looper.getMainLooper() -> block.run()
            // Run at the compose clock's next step or the main looper's next idle, whichever comes first.
            else -> {
                queued.dispatch(context, block)
                Handler(Looper.getMainLooper()).post { scheduler.runCurrent() }
            }
        }
    }
    // The rule adds its own interceptor under a key of its own: this one gives way to it, as it would
    // to any other dispatcher, so that it isn't left in the effects' context to outrank a withContext's.
    @OptIn(ExperimentalStdlibApi::class)
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
        if (key is AbstractCoroutineContextKey<*, *>) EmptyCoroutineContext else super.minusKey(key)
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
