/*
 * Hosts the app's Compose UI and forwards OAuth bridge deep links into the shared container. The
 * launch intent and every later intent are parsed, and any bridge result is emitted into
 * AppContainer's replayed flow. The theme follows the container's theme mode. When a harness
 * fixture file exists in app storage, RootScreen is replaced by a read-only whiteboard: the file
 * is decoded and laid out on the IO dispatcher, and the screen moves from Loading to Ready or
 * Failed, with intent extras choosing format, focus and search.
 */
package app.rentevia.android

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.lifecycleScope
import app.rentevia.android.auth.BridgeResult
import app.rentevia.android.core.GenBand
import app.rentevia.android.core.LayoutResult
import app.rentevia.android.core.Tree
import app.rentevia.android.core.defaultJson
import app.rentevia.android.designkit.RenteviaTheme
import app.rentevia.android.store.checkStoreUpdate
import app.rentevia.android.whiteboard.LayoutNative
import app.rentevia.android.whiteboard.WhiteboardScreen
import app.rentevia.android.whiteboard.applyLayout
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

class MainActivity : AppCompatActivity() {

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later reads of `intent`, such as the harness extras in
        // the content lambda, see this link rather than the launch intent.
        setIntent(intent)
        handleDeepLink(intent)
    }

    /** Parse the deep link's `token` / `oauth_error` query parameters and emit
     *  the result. No-op when the link isn't a bridge callback. */
    private fun handleDeepLink(intent: Intent?) {
        // Intents with no data URI, such as a plain launcher start, end here.
        val uri = intent?.data ?: return
        val res = BridgeResult.parse(
            scheme = uri.scheme,
            host = uri.host,
            token = uri.getQueryParameter("token"),
            error = uri.getQueryParameter("oauth_error"),
        ) ?: return
        val container = (application as RenteviaApp).container
        // emit is a suspend call, so it runs in the lifecycle scope; with no collector yet, the
        // replay slot keeps this result for the first subscriber.
        lifecycleScope.launch { container.bridgeToken.emit(res) }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A cold start from a link arrives here, not in onNewIntent, so the launch intent is
        // checked once on creation.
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
                    // Launch extras for the fixture harness.
                    val hFormat = intent?.getStringExtra("format")
                    val hFocus = intent?.getStringExtra("focus")
                    val search = intent?.getStringExtra("search") ?: ""
                    // Both conditions are needed: search_submit=1 with no search text gives false,
                    // so searchSubmitTick stays 0.
                    val submitSearch = intent?.getStringExtra("search_submit") == "1" && search.isNotEmpty()
                    // The file lookup runs once for this composition; a fixture created later is
                    // not picked up until the content is recreated.
                    val hFile = remember { harnessFile(context) }
                    if (hFile == null) {
                        RootScreen()
                    } else {
                        var harness by remember { mutableStateOf<Harness>(Harness.Loading) }
                        // Keyed on the file, so decoding and layout run once per fixture, off the
                        // main thread.
                        LaunchedEffect(hFile) {
                            harness = withContext(Dispatchers.IO) {
                                // A null from loadHarnessTree (unreadable or invalid JSON) becomes
                                // Failed; harnessLayout catches its own errors, so a decoded tree
                                // always ends as Ready.
                                loadHarnessTree(hFile)?.let { tree ->
                                    val (laid, bands) = harnessLayout(tree, hFormat ?: "radial")
                                    Harness.Ready(laid, bands)
                                } ?: Harness.Failed
                            }
                        }
                        // The Ready branch passes no person, a no-op onSelect and editable=false,
                        // so the fixture can only be viewed.
                        when (val h = harness) {
                            Harness.Loading -> HarnessText(stringResource(R.string.loading))
                            Harness.Failed -> HarnessText(stringResource(R.string.error_load_failed))
                            is Harness.Ready -> WhiteboardScreen(
                                tree = h.tree,
                                myPersonId = null,
                                recenterTick = 0,
                                onSelect = {},
                                focusPersonId = hFocus,
                                bands = h.bands,
                                format = hFormat ?: "radial",
                                editable = false,
                                searchQuery = search,
                                searchSubmitTick = if (submitSearch) 1 else 0,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun HarnessText(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Lays out the harness tree through the native layout engine.
 *
 * Only the "classic" format is laid out; any other format, a missing position
 * map or a failure returns the tree unchanged with no bands.
 */
internal fun harnessLayout(tree: Tree, format: String): Pair<Tree, List<GenBand>> {
    // For example the default "radial" returns here with the tree as decoded and no bands.
    if (format != "classic") return tree to emptyList()
    return try {
        val input = defaultJson.encodeToJsonElement(Tree.serializer(), tree).jsonObject
        // Adding the pair to the map replaces any "mode" key the encoded tree already has, so the
        // engine always gets "classic".
        val mutated = JsonObject(input + ("mode" to JsonPrimitive("classic")))
        val json = defaultJson.encodeToString(JsonObject.serializer(), mutated)
        // The engine takes and returns JSON strings; its reply is decoded as a LayoutResult.
        val result = defaultJson.decodeFromString(LayoutResult.serializer(), LayoutNative.layout(json))
        val positions = result.positions ?: return tree to emptyList()
        // Missing bands in the result become an empty list, so callers never get null.
        applyLayout(tree, positions, "classic") to (result.bands ?: emptyList<GenBand>())
    } catch (e: Exception) {
        Log.e("TLHarness", "Раскладка стенда не удалась", e)
        tree to emptyList()
    }
}

/** Harness fixture file, or null when none exists. */
private fun harnessFile(context: android.content.Context): File? {
    // getExternalFilesDir can return null when shared storage is unavailable, so that entry is
    // dropped by filterNotNull.
    val candidates = listOf(
        context.getExternalFilesDir(null)?.let { java.io.File(it, "harness-data.json") },
        File(context.filesDir, "harness-data.json"),
    )
    // The external copy is checked first and wins when both exist; when neither exists the result
    // is null and RootScreen is shown.
    return candidates.filterNotNull().firstOrNull { it.exists() }
}

/**
 * Read and decode errors alike are logged with the file path and return null.
 */
internal fun loadHarnessTree(file: File): Tree? = try {
    defaultJson.decodeFromString(Tree.serializer(), file.readText())
} catch (e: Exception) {
    android.util.Log.e("TLHarness", "Не удалось разобрать фикстуру ${file.absolutePath}", e)
    null
}
