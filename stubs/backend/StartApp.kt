// The README's start command (`mvn -B test -Dtest=StartApp`): starts the
// stub server with its seed, launches MainActivity under Robolectric as the launcher does, pointed at the server,
// signs in with the seed account, prints the texts on screen and saves a PNG of the board under target/.
package stubs.backend

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.captureToImage
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.rentevia.android.MainActivity
import app.rentevia.android.StubEnv
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h800dp")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    private fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            n.children.forEach(::walk)
        }
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out.filter { it.isNotBlank() }
    }
    private fun shown(t: String) = rule.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(t: String) = runCatching { rule.waitUntil(60_000) { shown(t) } }.isSuccess

    @Test fun start() {
        val srv = StubEnv.setUp()
        println("Stub server: ${srv.base} (api ${srv.apiBase}, identity ${srv.identityUrl}, update ${srv.latestUrl})")
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            StubEnv.pointApp()
            println("Signed out: " + texts().joinToString(" | "))
            StubEnv.signIn()
            // Two spaces and no saved choice: the chooser shows first; pick the one Anna owns.
            val chooser = ApplicationProvider.getApplicationContext<android.content.Context>().getString(app.rentevia.android.R.string.choose_tree_title)
            runCatching { rule.waitUntil(60_000) { shown(chooser) || shown("Ivan") } }
            if (shown(chooser)) {
                println("Space chooser: " + texts().joinToString(" | "))
                rule.onAllNodes(hasText(srv.db.users["u-anna"]!!.name, substring = true)).onFirst().performClick()
            }
            val board = waitFor("Ivan")
            rule.waitForIdle()
            println("Board: " + texts().joinToString(" | "))
            val png = File("target/board.png").apply { parentFile.mkdirs() }
            val bmp = runCatching { rule.onRoot().captureToImage().asAndroidBitmap() }.getOrElse {
                var b: Bitmap? = null
                scenario.onActivity { a ->
                    val v = a.window.decorView
                    b = Bitmap.createBitmap(maxOf(v.width, 1), maxOf(v.height, 1), Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
                }
                b!!
            }
            png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Board PNG: ${png.absolutePath} (${bmp.width}x${bmp.height})")
            assertTrue("the seeded board did not show", board)
        }
    }
}
