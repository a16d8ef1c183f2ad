/*
 * Shows the sign-in screen or the signed-in family-tree screen, and runs all of the signed-in
 * state, loading and layout work. SignedInScreen keeps its state in remembered Compose states. An
 * effect keyed on reloadTick first shows a cached tree of the saved space, then fetches the spaces
 * and the fresh tree. A `when` then picks one full-screen view by priority: space chooser, error,
 * loading, import, force-fill, account, notifications, open cards, and last the whiteboard.
 * Layouts come from the native engine through JSON and are cached in LayoutCache. Each tree change
 * is written to TreeCache, and new layouts are sent to the server in the background.
 */
package app.rentevia.android

import android.content.Context
import android.content.res.Configuration
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.rentevia.android.auth.AccountScreen
import app.rentevia.android.auth.AuthViewModel
import app.rentevia.android.auth.LoginScreen
import app.rentevia.android.core.Api
import app.rentevia.android.core.ApiException
import app.rentevia.android.core.EventsResp
import app.rentevia.android.core.Filiation
import app.rentevia.android.core.ForceFill
import app.rentevia.android.core.GenBand
import app.rentevia.android.core.InviteReq
import app.rentevia.android.core.InviteResp
import app.rentevia.android.core.LayoutItem
import app.rentevia.android.core.LayoutPrefs
import app.rentevia.android.core.LayoutResult
import app.rentevia.android.core.Person
import app.rentevia.android.core.Roles
import app.rentevia.android.core.Space
import app.rentevia.android.core.SpaceChoice
import app.rentevia.android.core.Tree
import app.rentevia.android.core.TreeCache
import app.rentevia.android.core.Union
import app.rentevia.android.core.defaultJson
import app.rentevia.android.whiteboard.ExpandedPersonScreen
import app.rentevia.android.whiteboard.ForceFillScreen
import app.rentevia.android.whiteboard.ImportScreen
import app.rentevia.android.whiteboard.LayoutCache
import app.rentevia.android.whiteboard.LayoutNative
import app.rentevia.android.whiteboard.NotificationsScreen
import app.rentevia.android.whiteboard.SpaceChooserScreen
import app.rentevia.android.whiteboard.Whiteboard
import app.rentevia.android.whiteboard.WhiteboardSearchField
import app.rentevia.android.whiteboard.applyLayout
import app.rentevia.android.whiteboard.layoutNeedsRecompute
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * isSignedIn is read on each recomposition. When it turns false, SignedInScreen leaves the
 * composition and all of its remembered state, including the rememberSaveable flag, is dropped, so
 * signing in again starts from a fresh load.
 */
@Composable
fun RootScreen() {
    // viewModel() scopes the AuthViewModel to the nearest ViewModelStoreOwner, so the same
    // instance outlives recompositions and configuration changes.
    val auth: AuthViewModel = viewModel()
    if (auth.isSignedIn) SignedInScreen(auth) else LoginScreen(auth)
}

/**
 * Owns every piece of signed-in state as local remembered states. The suspend lambdas below
 * (reload, autoLayout, refreshCounts) read and write those states when they are called, so they
 * always see current values even though remember built them once. treeState, fmtState and
 * layingOutState are kept as MutableState objects as well as delegates, because titleSection takes
 * the state objects themselves.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SignedInScreen(auth: AuthViewModel) {
    val context = LocalContext.current
    // The cast to RenteviaApp assumes the application class is RenteviaApp. remember keeps the
    // container lookup out of later recompositions.
    val container = remember { (context.applicationContext as RenteviaApp).container }
    val api = container.api
    val host = container.host
    // `tree` below is a delegate over this same state object, so writes through either name are
    // seen by titleSection and by the board alike.
    val treeState = remember { mutableStateOf<Tree?>(null) }
    var tree by treeState
    // The /v1/spaces answer, kept for the space name in the top bar.
    var knownSpaces by remember { mutableStateOf<List<Space>>(emptyList()) }
    var spaceMenuOpen by remember { mutableStateOf(false) }
    // Несколько пространств без сохранённого выбора — показываем выбор вместо дерева.
    var chooser by remember { mutableStateOf<List<Space>?>(null) }
    // Reset to false at the start of each load. It becomes true once fetchFresh has stored a fresh
    // tree, or once the load has failed. ForceFill.target gets it, so it can tell a cached tree
    // from a confirmed one.
    var confirmed by remember { mutableStateOf(false) }
    // A non-null value replaces every other view except the space chooser with this text and a
    // Retry button. The invite menu also puts its result here.
    var error by remember { mutableStateOf<String?>(null) }
    var myPersonId by remember { mutableStateOf<String?>(null) }
    // Bumped after each applied layout, added person or import, and by the format menu when no
    // relayout is needed. Only its change matters to Whiteboard, not the number itself.
    var recenterTick by remember { mutableStateOf(0) }
    var searchOpen by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var searchTick by remember { mutableStateOf(0) }
    // The only flag kept with rememberSaveable, so the account screen stays open across rotation
    // while the other panels close.
    var showAccount by rememberSaveable { mutableStateOf(false) }
    var showNotifications by remember { mutableStateOf(false) }
    var showImport by remember { mutableStateOf(false) }
    // unread and pending come only from /v1/events. The notification badge shows their sum.
    var unread by remember { mutableStateOf(0) }
    var pending by remember { mutableStateOf(0) }
    // Увеличение перезапускает загрузку пространства и дерева.
    var reloadTick by remember { mutableStateOf(0) }
    // Set to the first added or imported person so the board centers on it. autoLayout clears it
    // so the next recenter covers the whole tree.
    var focusPersonId by remember { mutableStateOf<String?>(null) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var role by remember { mutableStateOf<String?>(null) }
    val layingOutState = remember { mutableStateOf(false) }
    var layingOut by layingOutState
    // Seeded once from the stored preference. reload then overwrites it from the tree's
    // layoutFormat, and onModeChanged overwrites it from the menu.
    val fmtState = remember { mutableStateOf(LayoutPrefs.get(context)) }
    var fmt by fmtState
    // Filled only for the classic format. Every radial path sets it to an empty list.
    var bands by remember { mutableStateOf<List<GenBand>>(emptyList()) }
    val canEdit = Roles.canEdit(role)
    // Стек открытых карточек.
    val stack = remember { mutableStateListOf<String>() }
    // Jobs launched here are cancelled when SignedInScreen leaves the composition, for example on
    // sign-out. That includes the background saveLayout calls.
    val scope = rememberCoroutineScope()

    // Заранее считает раскладки дерева в фоне, чтобы «Выровнять» брал их из кэша.
    val precomputeLayouts: suspend (Tree) -> Unit = remember {
        { t ->
            withContext(Dispatchers.Default) {
                // Both modes are computed per tree, and a mode already in LayoutCache is skipped.
                // After two successful runs a later call costs only the two lookups.
                for (mode in listOf("radial", "classic")) {
                    if (LayoutCache.get(t, mode) != null) continue
                    // Precomputing is best effort. A failing engine run is swallowed here, and the
                    // error surfaces only when autoLayout runs the same mode itself.
                    runCatching {
                        // The engine input is the tree's JSON object plus a "mode" key. Adding a
                        // pair to the map yields a new map in which "mode" replaces any key of the
                        // same name.
                        val obj = defaultJson.encodeToJsonElement(Tree.serializer(), t).jsonObject
                        val input = defaultJson.encodeToString(JsonObject.serializer(),
                            JsonObject(obj + ("mode" to JsonPrimitive(mode))))
                        // LayoutNative.layout takes and returns a JSON string. The answer is
                        // parsed as a LayoutResult.
                        val r = defaultJson.decodeFromString(LayoutResult.serializer(), LayoutNative.layout(input))
                        // Nothing is cached when the result has no positions. Missing bands are
                        // stored as an empty list.
                        r.positions?.let { LayoutCache.put(t, mode, LayoutCache.Entry(it, r.bands ?: emptyList())) }
                    }
                }
            }
        }
    }

    // The generation bands of a classic tree: LayoutCache's classic entry, else the engine.
    val classicBands: suspend (Tree?, String) -> List<GenBand> = remember {
        { t, f ->
            if (f != "classic" || t == null) emptyList()
            else LayoutCache.get(t, "classic")?.bands ?: runCatching {
                // Reached only for a classic format with a tree but no cached classic entry. The
                // engine then runs once on the Default dispatcher. Its answer is not put into
                // LayoutCache, and any failure yields an empty list. For example, f = "radial"
                // returns an empty list at once without touching the cache.
                val obj = defaultJson.encodeToJsonElement(Tree.serializer(), t).jsonObject
                val input = defaultJson.encodeToString(JsonObject.serializer(),
                    JsonObject(obj + ("mode" to JsonPrimitive("classic"))))
                val out = withContext(Dispatchers.Default) { LayoutNative.layout(input) }
                defaultJson.decodeFromString(LayoutResult.serializer(), out).bands ?: emptyList()
            }.getOrDefault(emptyList())
        }
    }

    // Refetches the tree through host.withFallback, writes it to TreeCache, and takes the format
    // from the tree. A layoutFormat of "classic" gives classic, while anything else, including a
    // null tree, gives radial. The format is then stored in fmt and LayoutPrefs, and the bands are
    // recomputed. A throw from the fetch leaves tree unchanged. Every caller wraps reload in
    // runCatching and turns a failure into the load error.
    val reload: suspend () -> Unit = remember(host, api, context) {
        {
            host.withFallback { tree = api.exec(HttpMethod.Get, "/v1/tree").body<Tree>() }
            tree?.let { TreeCache.save(context, api.spaceId, myPersonId, role, it) }
            val t = tree
            val f = if (t?.layoutFormat == "classic") "classic" else "radial"
            fmt = f
            LayoutPrefs.set(context, f)
            bands = classicBands(t, f)
        }
    }

    // Swaps in the person whose id matches and saves the result to TreeCache. An unknown id leaves
    // the person list as it was, and a null tree stays null.
    val updatePerson: (Person) -> Unit = remember(context, api) {
        { updated ->
            tree = tree?.let { t -> t.copy(persons = t.persons.map { if (it.id == updated.id) updated else it }) }
            tree?.let { TreeCache.save(context, api.spaceId, myPersonId, role, it) }
        }
    }

    // A failed /v1/events call is ignored, and both counters keep their old values. A missing
    // pendingDecisions counts as 0.
    val refreshCounts: suspend () -> Unit = remember(api) {
        {
            runCatching { api.exec(HttpMethod.Get, "/v1/events").body<EventsResp>() }.getOrNull()?.let { ev ->
                unread = ev.unreadCount
                pending = ev.pendingDecisions ?: 0
            }
        }
    }

    // Раскладка локальным ядром; результат кэшируется и отправляется на сервер в фоне.
    val autoLayout: suspend (String) -> Unit = remember(context, api, scope, host) {
        // The label lets the early returns leave only this lambda. With no tree loaded, nothing
        // happens and layingOut is never raised.
        autoLayout@{ mode ->
            val t = tree ?: return@autoLayout
            // Raising the flag swaps the Align button for a spinner in the title row until one of
            // the two resets below.
            layingOut = true
            val t0 = System.nanoTime()
            Log.i("TLLayout", "Выровнять[$mode]: старт (карт: ${t.persons.size})")
            // A cache hit applies stored positions without running the engine. It still saves the
            // tree locally, recenters, and sends the layout to the server.
            val cached = LayoutCache.get(t, mode)
            if (cached != null) {
                bands = if (mode == "classic") cached.bands else emptyList()
                tree = applyLayout(t, cached.positions, mode)
                tree?.let { TreeCache.save(context, api.spaceId, myPersonId, role, it) }
                focusPersonId = null
                // Clearing the focus before bumping recenterTick makes the board recenter on the
                // whole tree, not on the last added person.
                recenterTick++
                val items = cached.positions.map { (id, xy) -> LayoutItem(id, xy.x, xy.y) }
                // The server save runs as its own coroutine, and its failure is swallowed. The
                // local tree is already updated and does not wait for the server.
                scope.launch { runCatching { host.withFallback { api.saveLayout(items, mode) } } }
                Log.i("TLLayout", "Выровнять: из кэша, ядро не запускалось (${(System.nanoTime() - t0) / 1_000_000}мс)")
                // This reset is needed because the cached path returns before the try/finally
                // below, which would otherwise lower the flag.
                layingOut = false
                return@autoLayout
            }
            // Engine path. Encode, timing, run, decode, cache, then apply. Any exception goes to
            // the toast, and the finally always lowers layingOut.
            try {
                val tEnc = System.nanoTime()
                val obj = defaultJson.encodeToJsonElement(Tree.serializer(), t).jsonObject
                val input = defaultJson.encodeToString(JsonObject.serializer(),
                    JsonObject(obj + ("mode" to JsonPrimitive(mode))))
                val encMs = (System.nanoTime() - tEnc) / 1_000_000
                val tCore = System.nanoTime()
                // The engine call runs on Dispatchers.Default, so a long layout does not block the
                // UI thread. The elapsed times are only logged.
                val out = withContext(Dispatchers.Default) { LayoutNative.layout(input) }
                val coreMs = (System.nanoTime() - tCore) / 1_000_000
                Log.i("TLLayout", "Выровнять: ядро ${coreMs}мс (encode ${encMs}мс)")
                val r = defaultJson.decodeFromString(LayoutResult.serializer(), out)
                // An error string reported by the engine becomes an exception, so it takes the
                // same toast path as a crash while parsing.
                if (r.error != null) throw IllegalStateException(r.error)
                r.positions?.let { LayoutCache.put(t, mode, LayoutCache.Entry(it, r.bands ?: emptyList())) }
                bands = if (mode == "classic") r.bands ?: emptyList() else emptyList()
                val pos = r.positions
                // When the engine returns no positions, only the bands change. The tree, the focus
                // and the server are left alone, and no toast is shown.
                if (!pos.isNullOrEmpty()) {
                    tree = applyLayout(t, pos, mode)
                    tree?.let { TreeCache.save(context, api.spaceId, myPersonId, role, it) }
                    focusPersonId = null
                    recenterTick++
                    val items = pos.map { (id, xy) -> LayoutItem(id, xy.x, xy.y) }
                    scope.launch { runCatching { host.withFallback { api.saveLayout(items, mode) } } }
                    val totalMs = (System.nanoTime() - t0) / 1_000_000
                    Log.i("TLLayout", "Выровнять: применено локально — ${pos.size} карт | ядро ${coreMs}мс · итого ${totalMs}мс")
                }
            } catch (e: Exception) {
                Log.e("TLLayout", "Выровнять: ошибка", e)
                Toast.makeText(context, context.getString(R.string.error_layout_failed), Toast.LENGTH_SHORT).show()
            } finally {
                layingOut = false
            }
        }
    }

    // Appends the new persons, plus the union and filiation when they are non-null (listOfNotNull
    // drops a null), then saves to TreeCache and focuses the first added person. The automatic
    // layout in the current fmt runs only when no card is open. With cards open, the layout is
    // deferred until the close-all callback of ExpandedPersonScreen.
    val onAdded: (List<Person>, Union?, Filiation?) -> Unit = remember(context, api, scope, autoLayout) {
        { added, union, filiation ->
            tree = tree?.let { t ->
                t.copy(
                    persons = t.persons + added,
                    unions = t.unions + listOfNotNull(union),
                    filiations = t.filiations + listOfNotNull(filiation))
            }
            tree?.let { TreeCache.save(context, api.spaceId, myPersonId, role, it) }
            added.firstOrNull()?.let {
                focusPersonId = it.id
                recenterTick++
            }
            if (stack.isEmpty()) scope.launch { autoLayout(fmt) }
        }
    }

    // Each new tree instance restarts this effect. The previous precompute is cancelled, and the
    // new tree's layouts are computed.
    LaunchedEffect(tree) { tree?.let { precomputeLayouts(it) } }
    // Проверка доступности хоста раз в пять минут.
    LaunchedEffect(Unit) {
        // The loop lives as long as the composition. Probe failures are ignored, and 300_000 ms is
        // five minutes between probes.
        while (true) {
            runCatching { host.probeAppIfOnRu() }
            delay(300_000L)
        }
    }
    // Runs on first composition and again on every reloadTick bump, from Retry or from choosing a
    // space.
    LaunchedEffect(reloadTick) {
        // The token provider is installed before the first request of this load, so both
        // fetchFresh attempts carry a token.
        api.tokenProvider = { auth.idToken() }
        error = null
        confirmed = false
        val saved = SpaceChoice.saved(context)
        // Сначала показываем дерево из кэша, если оно того же пространства.
        if (tree == null) {
            // The cache is used only when no space was saved or when it belongs to the saved one.
            // For example, with a saved space "A" and a cache for "B", nothing is shown until the
            // fetch finishes.
            TreeCache.load(context)?.takeIf { saved == null || it.spaceId == saved }?.let { c ->
                api.spaceId = c.spaceId
                myPersonId = c.myPersonId
                tree = c.tree
                role = c.role
            }
        }

        // A local suspend function so the 403 retry below can run the whole sequence twice. It
        // fetches the spaces, resolves the space, then fetches the tree.
        suspend fun fetchFresh() = host.withFallback {
            val spaces: List<Space> = api.exec(HttpMethod.Get, "/v1/spaces").body()
            knownSpaces = spaces
            // The "no_space" message is matched in the outer catch to pick the no-space text
            // instead of the generic load error.
            if (spaces.isEmpty()) throw IllegalStateException("no_space")
            val space = SpaceChoice.resolve(spaces, saved)
            // When no space can be resolved, the chooser takes over. Clearing tree keeps a cached
            // tree of another space out of view. confirmed stays false, and the tree request is
            // skipped.
            if (space == null) {
                tree = null
                chooser = spaces
                return@withFallback
            }
            api.spaceId = space.id
            myPersonId = space.personId
            role = space.role
            val t: Tree = api.exec(HttpMethod.Get, "/v1/tree").body()
            tree = t
            confirmed = true
            // Saved with the resolved space's own id, person and role, not with the older state
            // values.
            TreeCache.save(context, space.id, space.personId, space.role, t)
        }

        // The outer try turns any failure, including a second 403, into the error state.
        try {
            try {
                fetchFresh()
            } catch (e: ApiException) {
                // 403 — токен мог устареть: обновляем и пробуем ещё раз.
                if (e.status != 403) throw e
                // Only one retry is made. If the refreshed token is rejected again, the exception
                // reaches the outer catch.
                auth.forceRefreshToken()
                fetchFresh()
            }
            // Counts are fetched only when a space was resolved, not while the chooser is shown.
            if (chooser == null) refreshCounts()
        } catch (e: Exception) {
            // On failure the load still counts as settled, so ForceFill can act on a cached tree.
            confirmed = true
            // If a cached tree is already shown, the failure is silent and the cached tree stays.
            // The error screen appears only when there is nothing to show.
            if (tree == null) {
                error = if (e.message == "no_space") context.getString(R.string.error_no_space)
                else context.getString(R.string.error_load_failed)
            }
        }
        // Runs after success and after failure alike, with the current fmt. That fmt comes from
        // preferences or from the last reload, not from the tree just fetched.
        bands = classicBands(tree, fmt)
    }
    LaunchedEffect(tree) {
        // Отладка: открыть карточку человека с этим именем при старте; пусто — выключено.
        val debugOpenGivenName = ""
        if (debugOpenGivenName.isNotEmpty() && stack.isEmpty()) {
            tree?.persons?.firstOrNull { it.givenName == debugOpenGivenName }?.let { stack.add(it.id) }
        }
    }

    // A plain val allows smart casts to non-null in the branches below, which the delegated `tree`
    // property cannot give.
    val liveTree = tree
    // A non-null person here replaces the board with ForceFillScreen. That happens only when no
    // higher branch matches.
    val forceFillPerson = ForceFill.target(liveTree, myPersonId, confirmed)

    // The first matching branch wins. For example, when both error and an open card stack are set,
    // only the error screen shows.
    when {
        // Picking a space stores the choice, hides the chooser, and bumps reloadTick. The load
        // effect then runs again and resolves the stored space.
        chooser != null ->
            SpaceChooserScreen(chooser!!) { space ->
                SpaceChoice.choose(context, space)
                chooser = null
                reloadTick++
            }

        // Retry bumps reloadTick, and the load effect clears error first. The same path returns
        // from an invite code shown here.
        error != null ->
            Box(
                modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
                contentAlignment = Alignment.Center) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(error!!, textAlign = TextAlign.Center)
                    Button(onClick = { reloadTick++ }) { Text(stringResource(R.string.retry)) }
                }
            }

        liveTree == null ->
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Image(painterResource(R.drawable.emblem), "Rentevia", Modifier.size(112.dp))
                    CircularProgressIndicator()
                    Text(stringResource(R.string.loading), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }

        // The first callback closes the import. The second gets the picked person's id.
        showImport ->
            ImportScreen(api, { showImport = false }, { imported ->
                showImport = false
                // The picked person is my own card from now on (POST /v1/me).
                myPersonId = imported
                // Order matters here. autoLayout clears focusPersonId, so the imported person is
                // focused only after the layout has run.
                scope.launch {
                    // A failed reload shows the load error, whose Retry loads the tree again.
                    if (runCatching { reload() }.isFailure) {
                        error = context.getString(R.string.error_load_failed)
                        return@launch
                    }
                    autoLayout(fmt)
                    focusPersonId = imported
                    recenterTick++
                }
            })

        // Edits from the force-fill form go through updatePerson. The last callback opens the
        // import screen, which ranks above this branch.
        forceFillPerson != null ->
            ForceFillScreen(forceFillPerson, api, { updated -> updatePerson(updated) }, { showImport = true })

        showAccount ->
            AccountScreen(auth, api) { showAccount = false }

        // Notifications get reload so they can refresh the tree. Closing them refreshes the badge
        // counts.
        showNotifications ->
            NotificationsScreen(api, reload) {
                showNotifications = false
                scope.launch { refreshCounts() }
            }

        // The top of the stack is shown. The callbacks are pop, push, close-all and reload.
        // Popping the last card brings back the board.
        stack.isNotEmpty() ->
            ExpandedPersonScreen(
                stack.last(), liveTree, api, updatePerson, onAdded,
                { stack.removeAt(stack.lastIndex) },
                { stack.add(it) },
                {
                    // Closing all cards (after a delete) reloads the tree without the deleted
                    // person and runs the layout that onAdded skipped while the stack was open.
                    stack.clear()
                    // When the reload fails, the load error is shown instead of a layout of stale
                    // data.
                    scope.launch {
                        if (runCatching { reload() }.isSuccess) autoLayout(fmt)
                        else error = context.getString(R.string.error_load_failed)
                    }
                },
                reload)

        else -> {
            // The top bar is built from the three pieces below, in one of three arrangements. The
            // body hands the board all of its state: selection is kept here through onSelect,
            // onOpen pushes a card onto the stack, and onAdded is shared with the cards.
            Scaffold(
                topBar = {
                    val title: @Composable () -> Unit = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The format menu: the choice is stored, and the tree is laid out
                            // again only when its positions don't fit the chosen format.
                            titleSection(knownSpaces.isNotEmpty(), context, scope,
                                { mode, _ -> scope.launch { autoLayout(mode as String) } },
                                { recenterTick++ }, fmtState, layingOutState, treeState)
                            // Only editors get Align. While a layout runs, a small spinner
                            // replaces it for everyone.
                            if (layingOut) {
                                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                            } else if (canEdit) {
                                // Align uses the current fmt. When LayoutCache already holds that
                                // mode for this tree, autoLayout applies it without running the
                                // engine.
                                TextButton(onClick = { scope.launch { autoLayout(fmt) } }) {
                                    Text(stringResource(R.string.align))
                                }
                            }
                        }
                    }
                    // The space's name opens its menu: an invite code for my own person, and sign out.
                    val spaceName: @Composable () -> Unit = {
                        if (knownSpaces.isNotEmpty()) Box {
                            // The test tag lets UI tests open this menu.
                            TextButton(onClick = { spaceMenuOpen = true }, modifier = Modifier.testTag("space-menu")) {
                                // The current space's name is found by api.spaceId. A fixed label
                                // stands in when the id matches none of the known spaces.
                                Text(knownSpaces.firstOrNull { it.id == api.spaceId }?.name ?: "My Family Tree")
                                Icon(Icons.Default.ArrowDropDown, contentDescription = null)
                            }
                            DropdownMenu(expanded = spaceMenuOpen, onDismissRequest = { spaceMenuOpen = false }) {
                                DropdownMenuItem(
                                    text = { Text("Get invite code") },
                                    onClick = {
                                        spaceMenuOpen = false
                                        scope.launch {
                                            // The invite code is surfaced through the error screen;
                                            // its Retry goes back to the board.
                                            error = try {
                                                // Both the code and any failure become the error
                                                // text. The exception message is shown as it is, and
                                                // err_invite is used only when the message is null.
                                                val r = api.exec(HttpMethod.Post, "/v1/invites", InviteReq(myPersonId ?: ""))
                                                    .body<InviteResp>()
                                                "Invite code: ${r.url}"
                                            } catch (e: Exception) { e.message ?: context.getString(R.string.err_invite) }
                                        }
                                    },
                                )
                                HorizontalDivider()
                                // Only calls auth.signOut(). RootScreen switches to the login
                                // screen once isSignedIn reads false.
                                DropdownMenuItem(text = { Text("Sign out") }, onClick = { auth.signOut() })
                            }
                        }
                    }
                    val actions: @Composable RowScope.() -> Unit = {
                        IconButton(onClick = { searchOpen = true }, modifier = Modifier.testTag("wb-search-open")) {
                            // The test tag matches the one in searchActions.
                            Icon(Icons.Default.Search, stringResource(R.string.search))
                        }
                        IconButton(onClick = { showNotifications = true }) {
                            // The badge shows unread plus pending and is hidden at zero. For
                            // example, 2 unread and 1 pending show "3".
                            BadgedBox(badge = {
                                if (unread + pending > 0) Badge { Text("${unread + pending}") }
                            }) { Icon(Icons.Default.Notifications, null) }
                        }
                        IconButton(onClick = { showAccount = true }) { Icon(Icons.Default.AccountCircle, null) }
                    }
                    val search: @Composable () -> Unit = {
                        WhiteboardSearchField(query, { query = it }, { searchTick++ }, {
                            // Closing the search also empties the query that is handed to the
                            // board.
                            searchOpen = false
                            query = ""
                        })
                    }
                    Column {
                        // While search is open, it replaces the whole bar. Landscape uses a 48 dp
                        // row. Portrait uses TopAppBar with the space name as the navigation icon.
                        if (searchOpen) {
                            // The system-bar insets on the top and sides keep the field out from
                            // under the status bar and cutouts.
                            Box(
                                modifier = Modifier.fillMaxWidth()
                                    .background(MaterialTheme.colorScheme.background)
                                    .windowInsetsPadding(
                                        WindowInsets.systemBars.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top))
                                    .padding(horizontal = 4.dp)) {
                                search()
                            }
                        } else if (LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            // В альбомной ориентации — компактная строка вместо TopAppBar.
                            Row(
                                modifier = Modifier.fillMaxWidth()
                                    .background(MaterialTheme.colorScheme.background)
                                    .windowInsetsPadding(
                                        WindowInsets.systemBars.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top))
                                    .height(48.dp)
                                    .padding(horizontal = 4.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                // In landscape the space name comes before the title in the row.
                                spaceName()
                                title()
                                // The weighted spacer pushes the action icons to the end of the
                                // row.
                                Spacer(Modifier.weight(1f))
                                actions()
                            }
                        } else {
                            // Both container colors are the background, so the bar keeps one color
                            // when content scrolls under it.
                            TopAppBar(
                                title = { title() },
                                navigationIcon = { spaceName() },
                                actions = { actions() },
                                colors = TopAppBarDefaults.topAppBarColors(
                                    containerColor = MaterialTheme.colorScheme.background,
                                    scrolledContainerColor = MaterialTheme.colorScheme.background))
                        }
                        // The divider sits under whichever of the three bars is shown.
                        HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outline)
                    }
                }) { pad ->
                Whiteboard(
                    tree = liveTree,
                    api = api,
                    canEdit = canEdit,
                    myPersonId = myPersonId,
                    focusPersonId = focusPersonId,
                    recenterTick = recenterTick,
                    format = fmt,
                    bands = bands,
                    query = query,
                    searchTick = searchTick,
                    selectedId = selectedId,
                    onSelect = { selectedId = it },
                    onOpen = { stack.add(it) },
                    onAdded = onAdded,
                    modifier = Modifier.padding(pad))
            }
        }
    }
}

/**
 * These one-line readers and setters only read or write MutableState.value. A read during
 * composition subscribes the caller to that state, and a write recomposes its readers.
 */
private fun treeValue(state: MutableState<Tree?>): Tree? = state.value

private fun spaceList(state: MutableState<List<Space>>): List<Space> = state.value

private fun isPanelOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPanelOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectedTitle(state: MutableState<String>): String = state.value

private fun myPersonId(state: MutableState<String>): String = state.value

/**
 * internal makes this reader visible to the whole module, unlike the private ones around it.
 */
internal fun badgeCount(state: MutableState<Int>): Int = state.value

internal fun setBadgeCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun isDialogShown(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun searchQuery(state: MutableState<String>): String = state.value

private fun pendingCount(state: MutableState<Int>): Int = state.value

private fun setPendingCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isEditing(state: MutableState<Boolean>): Boolean = state.value

private fun setEditing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isSearchOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setSearchOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun unreadA(state: MutableState<Int>): Int = state.value

private fun setUnreadA(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun unreadB(state: MutableState<Int>): Int = state.value

private fun setUnreadB(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun unreadC(state: MutableState<Int>): Int = state.value

private fun setUnreadC(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun draftText(state: MutableState<String?>): String? = state.value

private fun selectedPerson(state: MutableState<Person?>): Person? = state.value

private fun role(state: MutableState<String>): String = state.value

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun layoutMode(state: MutableState<String>): String = state.value

private fun genBands(state: MutableState<List<GenBand>>): List<GenBand> = state.value

// Replaces the person with the same id and writes the updated tree to the cache.
private fun updatePerson(
    tree: MutableState<Tree?>,
    context: Context,
    api: Api,
    myPersonId: MutableState<String>,
    role: MutableState<String>,
    person: Person,
) {
    // Works like the updatePerson lambda in SignedInScreen but takes the states as parameters. A
    // null tree stays null, and nothing is saved then.
    val current = tree.value
    tree.value = current?.copy(
        persons = current.persons.map { existing -> if (existing.id == person.id) person else existing },
    )
    val latest = tree.value
    if (latest != null) {
        // The person id and role are read from their states at save time, so the cache gets their
        // current values.
        TreeCache.save(context, api.spaceId, myPersonId.value, role.value, latest)
    }
}

/**
 * Appends the new persons, plus the union and filiation when present, to the tree and saves it to
 * TreeCache. It then clears the drafts and starts saveAddedPersons in the given scope.
 */
private fun onPersonsAdded(
    draftPersons: SnapshotStateList<Person>,
    scope: CoroutineScope,
    tree: MutableState<Tree?>,
    context: Context,
    api: Api,
    myPersonId: MutableState<String>,
    role: MutableState<String>,
    markDirty: (Any?, Any?) -> Any?,
    isLoading: MutableState<Boolean>,
    pendingCount: MutableState<Int>,
    badgeCount: MutableState<Int>,
    newPersons: List<Person>,
    inserted: Union?,
    inlineFil: Filiation?,
) {
    // Each list is extended by copy. A null tree stays null, and the cache save below is then
    // skipped.
    val current = tree.value
    tree.value = current?.copy(
        persons = current.persons + newPersons,
        unions = if (inserted != null) current.unions + inserted else current.unions,
        filiations = if (inlineFil != null) current.filiations + inlineFil else current.filiations,
    )

    val latest = tree.value
    if (latest != null) {
        TreeCache.save(context, api.spaceId, myPersonId.value, role.value, latest)
    }

    // The drafts are cleared before the save starts, so they are empty even if the save fails.
    draftPersons.clear()
    scope.launch {
        saveAddedPersons(markDirty, newPersons, isLoading, pendingCount, badgeCount)
    }
}

/**
 * Closes the search first and then runs the query in the given scope. A blank query still closes
 * the search, because submitSearch returns only after that.
 */
private fun onSearchSubmit(
    scope: CoroutineScope,
    isSearchOpen: MutableState<Boolean>,
    searchPersons: (Any?) -> Any?,
    focusPerson: (Any?, Any?) -> Any?,
    isLoading: MutableState<Boolean>,
    pendingCount: MutableState<Int>,
    badgeCount: MutableState<Int>,
    isDialogShown: MutableState<Boolean>,
    query: String?,
) {
    // Writing the state recomposes any reader, so the search field disappears before the results
    // come in.
    isSearchOpen.value = false
    scope.launch {
        submitSearch(query, searchPersons, focusPerson, isLoading, pendingCount, badgeCount, isDialogShown)
    }
}

/**
 * Hides the dialog and then calls loadTree with null in a new coroutine of the given scope.
 */
private fun onDismiss(scope: CoroutineScope, isDialogShown: MutableState<Boolean>, loadTree: (Any?) -> Any?) {
    isDialogShown.value = false
    scope.launch {
        dismissDialog(loadTree)
    }
}

/**
 * Clears the drafts, then has loadTree reload with null and the current person id.
 */
private fun onClearList(
    draftPersons: SnapshotStateList<Person>,
    scope: CoroutineScope,
    loadTree: (Any?, Any?) -> Any?,
    myPersonId: MutableState<String>,
) {
    // The drafts are emptied before the reload is launched.
    draftPersons.clear()
    scope.launch {
        clearAndReload(loadTree, myPersonId)
    }
}

/**
 * Reads the current mode and turns the busy flag into a loaded flag for FormatTitle. In
 * SignedInScreen, isLoading is layingOutState, so loaded is false while a layout runs.
 */
@Composable
private fun titleSection(
    showLayoutPicker: Boolean,
    context: Context,
    scope: CoroutineScope,
    runLayout: (Any?, Any?) -> Any?,
    recenter: (Any?) -> Any?,
    layoutMode: MutableState<String>,
    isLoading: MutableState<Boolean>,
    tree: MutableState<Tree?>,
) {
    // Reading both states here subscribes this composable, so the title updates when the mode or
    // the busy flag changes.
    val mode = layoutMode.value
    val loaded = !isLoading.value
    // layoutMode and tree are not remember keys. The lambda reads them through the state objects
    // when it is called, so it still sees current values.
    val onLayoutChosen = remember(context, scope, runLayout, recenter) {
        { newMode: String ->
            onModeChanged(context, scope, layoutMode, tree, runLayout, recenter, newMode)
        }
    }
    FormatTitle(showLayoutPicker, mode, loaded, onLayoutChosen)
}

// Stores the chosen layout, then recomputes it only when the tree's current layout doesn't fit.
private fun onModeChanged(
    context: Context,
    scope: CoroutineScope,
    layoutMode: MutableState<String>,
    tree: MutableState<Tree?>,
    runLayout: (Any?, Any?) -> Any?,
    recenter: (Any?) -> Any?,
    newMode: String,
) {
    // The choice is stored in the state and in LayoutPrefs before deciding anything, so it sticks
    // even when no relayout follows.
    layoutMode.value = newMode
    LayoutPrefs.set(context, newMode)
    val current = tree.value
    // The decision rests on the format the tree already has and on the mode just chosen. A null
    // tree passes a null format.
    if (layoutNeedsRecompute(current?.layoutFormat, newMode)) {
        scope.launch {
            // In SignedInScreen, runLayout launches autoLayout with this mode and ignores the
            // second argument.
            applyLayoutRecompute(runLayout, newMode)
        }
    } else {
        // When the layout fits, the tree is not reloaded. Only recenter is handed on.
        scope.launch {
            // In SignedInScreen, recenter bumps recenterTick, so the board only recenters.
            applyLayoutKeep(recenter)
        }
    }
}

/**
 * Builds a row of actions: search, messages with a dot badge, a busy spinner, clear and settings.
 * The clicks only set the states passed in.
 */
@Composable
private fun RowScope.searchActions(
    showSearch: Boolean,
    isSearchOpen: MutableState<Boolean>,
    isDialogShown: MutableState<Boolean>,
    unreadA: MutableState<Int>,
    unreadB: MutableState<Int>,
    isMenuOpen: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    draftText: MutableState<String?>,
    badgeCount: MutableState<Int>,
) {
    // Built once with no keys. It sets the state object passed on the first composition.
    val openSearch = remember { { isSearchOpen.value = true } }
    IconButton(
        onClick = openSearch,
        modifier = Modifier.testTag("wb-search-open"),
    ) {
        Icon(
            Icons.Default.Search,
            contentDescription = stringResource(R.string.search),
        )
    }

    // Badge() without content draws a dot. For example, unreadA = 0 and unreadB = 3 still show it.
    // unreadC plays no part here.
    BadgedBox(
        badge = {
            if (unreadA.value > 0 || unreadB.value > 0) Badge()
        },
    ) {
        val openMessages = remember { { isDialogShown.value = true } }
        IconButton(onClick = openMessages) {
            Icon(Icons.Default.Chat, contentDescription = stringResource(R.string.messages))
        }
    }

    // The spinner needs both the showSearch switch and the loading flag.
    if (showSearch && isLoading.value) {
        CircularProgressIndicator(
            modifier = Modifier
                .padding(horizontal = 12.dp)
                .size(24.dp),
            strokeWidth = 2.dp,
        )
    }

    // Drops the draft text and bumps the counter so dependent state is rebuilt.
    val onClearClick = remember {
        {
            // Setting the draft to null and bumping the counter happen in one click handler, so
            // readers see both changes together.
            draftText.value = null
            badgeCount.value += 1
        }
    }
    IconButton(onClick = onClearClick) {
        Icon(Icons.Default.DeleteSweep, contentDescription = stringResource(R.string.clear_all))
    }

    val openSettings = remember(isMenuOpen) { { isMenuOpen.value = true } }
    IconButton(onClick = openSettings) {
        Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.nav_settings))
    }
}

// The save of added persons runs through the screen's markDirty while the load flag is up.
private fun saveAddedPersons(
    markDirty: (Any?, Any?) -> Any?,
    newPersons: List<Person>,
    isLoading: MutableState<Boolean>,
    pendingCount: MutableState<Int>,
    badgeCount: MutableState<Int>,
) {
    // The flag goes up before the call, and the finally lowers it even when markDirty throws.
    setLoading(isLoading, true)
    try {
        // The second argument is the sum of the two counters. For example, a pendingCount of 2 and
        // a badgeCount of 3 pass 5.
        markDirty(newPersons, pendingCount.value + badgeCount.value)
    } finally {
        setLoading(isLoading, false)
    }
}

// A blank query searches nothing; otherwise the hits are handed to focusPerson.
private fun submitSearch(
    query: String?,
    searchPersons: (Any?) -> Any?,
    focusPerson: (Any?, Any?) -> Any?,
    isLoading: MutableState<Boolean>,
    pendingCount: MutableState<Int>,
    badgeCount: MutableState<Int>,
    isDialogShown: MutableState<Boolean>,
) {
    // Returns before touching the loading flag, so a blank query causes no spinner flicker.
    if (query.isNullOrBlank()) return
    setLoading(isLoading, true)
    try {
        // searchPersons gets the raw query. Its result goes to focusPerson together with whether
        // the dialog is shown.
        focusPerson(searchPersons(query), isDialogShown.value)
    } finally {
        setLoading(isLoading, false)
    }
}

/**
 * Passes null to the loader given by the caller.
 */
private fun dismissDialog(loadTree: (Any?) -> Any?) {
    loadTree(null)
}

/**
 * Passes null and the person id current at the time of the call.
 */
private fun clearAndReload(loadTree: (Any?, Any?) -> Any?, myPersonId: MutableState<String>) {
    loadTree(null, myPersonId.value)
}

// Lays the tree out again in the chosen mode through the screen's loader.
private fun applyLayoutRecompute(runLayout: (Any?, Any?) -> Any?, mode: String) {
    // The second argument is always null here.
    runLayout(mode, null)
}

/**
 * Passes null to the recenter callback. onModeChanged uses this when the tree's layout already
 * fits the chosen mode.
 */
private fun applyLayoutKeep(recenter: (Any?) -> Any?) {
    recenter(null)
}
