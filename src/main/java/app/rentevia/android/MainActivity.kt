package app.rentevia.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.lifecycleScope
import app.rentevia.android.auth.BridgeResult
import app.rentevia.android.designkit.RenteviaTheme
import app.rentevia.android.store.checkStoreUpdate
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of `intent` see this link, not the one that
        // first launched the activity.
        setIntent(intent)
        handleDeepLink(intent)
    }

    /** Parse the deep link's `token` / `oauth_error` query parameters and emit
     *  the result. No-op when the link isn't a bridge callback. */
    private fun handleDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        val res = BridgeResult.parse(
            scheme = uri.scheme,
            host = uri.host,
            token = uri.getQueryParameter("token"),
            error = uri.getQueryParameter("oauth_error"),
        ) ?: return
        val container = (application as RenteviaApp).container
        // Launched because emit suspends. The replay buffer keeps this result for a screen that
        // starts collecting afterwards.
        lifecycleScope.launch { container.bridgeToken.emit(res) }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Covers a link that cold-starts the activity. onNewIntent covers links that reach an
        // instance already running.
        handleDeepLink(intent)
        // Checks the store for a newer build of the app.
        checkStoreUpdate(this)
        val container = (application as RenteviaApp).container
        setContent {
            // App-wide theme from the user's light/dark/auto choice.
            val useDark = when (container.themeMode) {
                app.rentevia.android.core.ThemeMode.LIGHT -> false
                app.rentevia.android.core.ThemeMode.DARK -> true
                app.rentevia.android.core.ThemeMode.AUTO -> isSystemInDarkTheme()
            }
            RenteviaTheme(useDark = useDark) {
                Surface(Modifier.fillMaxSize()) {
                    val context = LocalContext.current
                    // Launch extras; read here but not used on this path.
                    val hFormat = intent?.getStringExtra("format")
                    val hFocus = intent?.getStringExtra("focus")
                    val search = intent?.getStringExtra("search") ?: ""
                    val submitSearch = intent?.getStringExtra("search_submit") == "1" && search.isNotEmpty()
                    RootScreen()
                }
            }
        }
    }
}
