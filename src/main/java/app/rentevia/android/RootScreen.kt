package app.rentevia.android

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
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.rentevia.android.auth.AccountScreen
import app.rentevia.android.auth.AuthViewModel
import app.rentevia.android.auth.LoginScreen
import app.rentevia.android.core.ApiException
import app.rentevia.android.core.EventsResp
import app.rentevia.android.core.Filiation
import app.rentevia.android.core.ForceFill
import app.rentevia.android.core.GenBand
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
import app.rentevia.android.whiteboard.NotificationsScreen
import app.rentevia.android.whiteboard.SpaceChooserScreen
import app.rentevia.android.whiteboard.Whiteboard
import app.rentevia.android.whiteboard.WhiteboardSearchField
import app.rentevia.android.whiteboard.applyLayout
import io.ktor.client.call.body
import io.ktor.http.HttpMethod
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

@Composable
fun RootScreen() {
    val auth: AuthViewModel = viewModel()
    if (auth.isSignedIn) SignedInScreen(auth) else LoginScreen(auth)
}

/**
 * Kept together in one composable because the screens share this state; the order of the `when`
 * below decides which screen wins.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SignedInScreen(auth: AuthViewModel) {
    val context = LocalContext.current
    val container = remember { (context.applicationContext as RenteviaApp).container }
    val api = container.api
    val host = container.host
    var tree by remember { mutableStateOf<Tree?>(null) }
    // Несколько пространств без сохранённого выбора — показываем выбор вместо дерева.
    var chooser by remember { mutableStateOf<List<Space>?>(null) }
    var confirmed by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var myPersonId by remember { mutableStateOf<String?>(null) }
    // Only the change matters; each increment asks Whiteboard to recenter.
    var recenterTick by remember { mutableStateOf(0) }
    var searchOpen by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Each increment asks Whiteboard to run the current query again.
    var searchTick by remember { mutableStateOf(0) }
    // Only this flag is saveable, so only the account screen survives recreation; the other flags
    // reset.
    var showAccount by rememberSaveable { mutableStateOf(false) }
    var showNotifications by remember { mutableStateOf(false) }
    var showImport by remember { mutableStateOf(false) }
    var unread by remember { mutableStateOf(0) }
    var pending by remember { mutableStateOf(0) }
    // Увеличение перезапускает загрузку пространства и дерева.
    var reloadTick by remember { mutableStateOf(0) }
    var focusPersonId by remember { mutableStateOf<String?>(null) }
    var selectedId by remember { mutableStateOf<String?>(null) }
    var role by remember { mutableStateOf<String?>(null) }
    var layingOut by remember { mutableStateOf(false) }
    // Initial value only; every reload overwrites it with the tree's format.
    var fmt by remember { mutableStateOf(LayoutPrefs.get(context)) }
    var bands by remember { mutableStateOf<List<GenBand>>(emptyList()) }
    val canEdit = Roles.canEdit(role)
    // Стек открытых карточек.
    val stack = remember { mutableStateListOf<String>() }
    val scope = rememberCoroutineScope()

    // Заранее считает раскладки дерева в фоне, чтобы «Выровнять» брал их из кэша.
    val precomputeLayouts: suspend (Tree) -> Unit = remember {
        { t ->
            withContext(Dispatchers.Default) {
                for (mode in listOf("radial", "classic")) {
                    if (LayoutCache.get(t, mode) != null) continue
                    runCatching {
                        val obj = defaultJson.encodeToJsonElement(Tree.serializer(), t).jsonObject
                        // The engine input is the tree's JSON object with a "mode" key added; `+`
                        // replaces any existing "mode" key.
                        val input = defaultJson.encodeToString(JsonObject.serializer(),
                            JsonObject(obj + ("mode" to JsonPrimitive(mode))))
                        val r = defaultJson.decodeFromString(LayoutResult.serializer(), LayoutEngine.compute(input))
                        r.positions?.let { LayoutCache.put(t, mode, LayoutCache.Entry(it, r.bands ?: emptyList())) }
                    }
                }
            }
        }
    }

    // A failed fetch throws before anything is saved. Afterwards the format comes from the tree,
    // e.g. layoutFormat null or "radial" gives "radial", only "classic" gives "classic".
    val reload: suspend () -> Unit = remember(host, api, context) {
        {
            host.withFallback { tree = api.exec(HttpMethod.Get, "/v1/tree").body<Tree>() }
            tree?.let { TreeCache.save(context, api.spaceId, myPersonId, role, it) }
            val t = tree
            val f = if (t?.layoutFormat == "classic") "classic" else "radial"
            fmt = f
            LayoutPrefs.set(context, f)
            bands = if (f != "classic" || t == null) emptyList()
            else LayoutCache.get(t, "classic")?.bands ?: runCatching {
                val obj = defaultJson.encodeToJsonElement(Tree.serializer(), t).jsonObject
                val input = defaultJson.encodeToString(JsonObject.serializer(),
                    JsonObject(obj + ("mode" to JsonPrimitive("classic"))))
                val out = withContext(Dispatchers.Default) { LayoutEngine.compute(input) }
                defaultJson.decodeFromString(LayoutResult.serializer(), out).bands ?: emptyList()
            }.getOrDefault(emptyList())
        }
    }

    // Replaces the person with the same id. An unknown id leaves the list as it is, and a null
    // tree stays null.
    val updatePerson: (Person) -> Unit = remember(context, api) {
        { updated ->
            tree = tree?.let { t -> t.copy(persons = t.persons.map { if (it.id == updated.id) updated else it }) }
            tree?.let { TreeCache.save(context, api.spaceId, myPersonId, role, it) }
        }
    }

    val refreshCounts: suspend () -> Unit = remember(api) {
        {
            // Failures leave both counts as they were; a null pendingDecisions counts as 0.
            runCatching { api.exec(HttpMethod.Get, "/v1/events").body<EventsResp>() }.getOrNull()?.let { ev ->
                unread = ev.unreadCount
                pending = ev.pendingDecisions ?: 0
            }
        }
    }

    // Раскладка локальным ядром; результат кэшируется и отправляется на сервер в фоне.
    val autoLayout: suspend (String) -> Unit = remember(context, api, scope, host) {
        // Does nothing without a tree. A cache hit skips the engine. In both paths the server save
        // runs in the background and its errors are ignored.
        autoLayout@{ mode ->
            val t = tree ?: return@autoLayout
            layingOut = true
            val t0 = System.nanoTime()
            Log.i("TLLayout", "Выровнять[$mode]: старт (карт: ${t.persons.size})")
            val cached = LayoutCache.get(t, mode)
            if (cached != null) {
                bands = if (mode == "classic") cached.bands else emptyList()
                tree = applyLayout(t, cached.positions, mode)
                tree?.let { TreeCache.save(context, api.spaceId, myPersonId, role, it) }
                focusPersonId = null
                recenterTick++
                val items = cached.positions.map { (id, xy) -> LayoutItem(id, xy.x, xy.y) }
                scope.launch { runCatching { host.withFallback { api.saveLayout(items, mode) } } }
                Log.i("TLLayout", "Выровнять: из кэша, ядро не запускалось (${(System.nanoTime() - t0) / 1_000_000}мс)")
                // The cache path returns before the try, so it resets the flag itself.
                layingOut = false
                return@autoLayout
            }
            try {
                val tEnc = System.nanoTime()
                val obj = defaultJson.encodeToJsonElement(Tree.serializer(), t).jsonObject
                val input = defaultJson.encodeToString(JsonObject.serializer(),
                    JsonObject(obj + ("mode" to JsonPrimitive(mode))))
                val encMs = (System.nanoTime() - tEnc) / 1_000_000
                val tCore = System.nanoTime()
                val out = withContext(Dispatchers.Default) { LayoutEngine.compute(input) }
                val coreMs = (System.nanoTime() - tCore) / 1_000_000
                Log.i("TLLayout", "Выровнять: ядро ${coreMs}мс (encode ${encMs}мс)")
                val r = defaultJson.decodeFromString(LayoutResult.serializer(), out)
                // An engine error goes to the catch, so the user gets the toast and the tree is
                // unchanged.
                if (r.error != null) throw IllegalStateException(r.error)
                r.positions?.let { LayoutCache.put(t, mode, LayoutCache.Entry(it, r.bands ?: emptyList())) }
                // Bands apply only to classic mode and are cleared for radial.
                bands = if (mode == "classic") r.bands ?: emptyList() else emptyList()
                val pos = r.positions
                // Null or empty positions leave the tree as it was. Non-null results are still
                // cached above.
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

    // A null union or filiation adds nothing. The first added person gets focus and a recenter.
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
            // With cards open the layout is not run here; it runs when the whole stack is closed.
            if (stack.isEmpty()) scope.launch { autoLayout(fmt) }
        }
    }

    // Restarts on every tree change, cancelling the previous run.
    LaunchedEffect(tree) { tree?.let { precomputeLayouts(it) } }
    // Проверка доступности хоста раз в пять минут.
    LaunchedEffect(Unit) {
        while (true) {
            runCatching { host.probeAppIfOnRu() }
            delay(300_000L)
        }
    }
    LaunchedEffect(reloadTick) {
        // Set before any request in this effect, so the retry after a refresh also reads the new
        // token.
        api.tokenProvider = { auth.token() }
        error = null
        confirmed = false
        val saved = SpaceChoice.saved(context)
        // Сначала показываем дерево из кэша, если оно того же пространства.
        if (tree == null) {
            // A cached tree is used only if no space is saved or it belongs to the saved space, so
            // another space's tree never flashes on screen.
            TreeCache.load(context)?.takeIf { saved == null || it.spaceId == saved }?.let { c ->
                api.spaceId = c.spaceId
                myPersonId = c.myPersonId
                tree = c.tree
                role = c.role
            }
        }

        suspend fun fetchFresh() = host.withFallback {
            val spaces: List<Space> = api.exec(HttpMethod.Get, "/v1/spaces").body()
            // The marker message is matched below to pick the no-space text instead of the generic
            // load error.
            if (spaces.isEmpty()) throw IllegalStateException("no_space")
            val space = SpaceChoice.resolve(spaces, saved)
            // With several spaces and no usable saved choice, the tree is cleared so the chooser
            // is not followed by a stale tree.
            if (space == null) {
                tree = null
                chooser = spaces
                return@withFallback
            }
            // Set before the tree request, whose path carries no space id.
            api.spaceId = space.id
            myPersonId = space.personId
            role = space.role
            val t: Tree = api.exec(HttpMethod.Get, "/v1/tree").body()
            tree = t
            confirmed = true
            TreeCache.save(context, space.id, space.personId, space.role, t)
        }

        try {
            // A 403 is retried once after a forced token refresh; any other status, or a second
            // failure, goes to the outer catch.
            try {
                fetchFresh()
            } catch (e: ApiException) {
                // 403 — токен мог устареть: обновляем и пробуем ещё раз.
                if (e.status != 403) throw e
                auth.forceRefreshToken()
                fetchFresh()
            }
            // Counts are skipped while the chooser is shown, because no space is selected yet.
            if (chooser == null) refreshCounts()
        } catch (e: Exception) {
            // Confirmed is set even on failure. The error screen appears only when there is no
            // tree to show, so a cached tree stays visible offline.
            confirmed = true
            if (tree == null) {
                error = if (e.message == "no_space") context.getString(R.string.error_no_space)
                else context.getString(R.string.error_load_failed)
            }
        }
    }
    LaunchedEffect(tree) {
        // Отладка: открыть карточку человека с этим именем при старте; пусто — выключено.
        val debugOpenGivenName = ""
        if (debugOpenGivenName.isNotEmpty() && stack.isEmpty()) {
            tree?.persons?.firstOrNull { it.givenName == debugOpenGivenName }?.let { stack.add(it.id) }
        }
    }

    val liveTree = tree
    val forceFillPerson = ForceFill.target(liveTree, myPersonId, confirmed)

    // Order is priority: chooser, error, loading, import, forced fill, account, notifications,
    // card stack, board. Forced fill hides account and notifications, but its import action still
    // works because import is checked first.
    when {
        chooser != null ->
            SpaceChooserScreen(chooser!!) { space ->
                SpaceChoice.choose(context, space)
                chooser = null
                reloadTick++
            }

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

        showImport ->
            ImportScreen(api, { showImport = false }, { imported ->
                showImport = false
                // Focus is set after autoLayout because autoLayout clears focusPersonId; in the
                // reverse order the imported person would lose focus.
                scope.launch {
                    reload()
                    autoLayout(fmt)
                    focusPersonId = imported
                    recenterTick++
                }
            })

        forceFillPerson != null ->
            ForceFillScreen(forceFillPerson, api, { updated -> updatePerson(updated) }, { showImport = true })

        showAccount ->
            AccountScreen(auth, api) { showAccount = false }

        showNotifications ->
            NotificationsScreen(api, reload) {
                showNotifications = false
                // Counts are refreshed on close because notifications may have been read there.
                scope.launch { refreshCounts() }
            }

        stack.isNotEmpty() ->
            ExpandedPersonScreen(
                stack.last(), liveTree, api, updatePerson, onAdded,
                { stack.removeAt(stack.lastIndex) },
                { stack.add(it) },
                {
                    // Closing all cards runs the layout that onAdded skipped while the stack was
                    // open.
                    stack.clear()
                    scope.launch { autoLayout(fmt) }
                },
                reload)

        else -> {
            Scaffold(
                topBar = {
                    val title: @Composable () -> Unit = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Rentevia")
                            // While a layout runs, the spinner replaces the button so it cannot be
                            // pressed again. Viewers without edit rights never see the button.
                            if (layingOut) {
                                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                            } else if (canEdit) {
                                TextButton(onClick = { scope.launch { autoLayout(fmt) } }) {
                                    Text(stringResource(R.string.align))
                                }
                            }
                        }
                    }
                    val actions: @Composable RowScope.() -> Unit = {
                        IconButton(onClick = { searchOpen = true }) { Icon(Icons.Default.Search, null) }
                        IconButton(onClick = { showNotifications = true }) {
                            BadgedBox(badge = {
                                if (unread + pending > 0) Badge { Text("${unread + pending}") }
                            }) { Icon(Icons.Default.Notifications, null) }
                        }
                        IconButton(onClick = { showAccount = true }) { Icon(Icons.Default.AccountCircle, null) }
                    }
                    val search: @Composable () -> Unit = {
                        WhiteboardSearchField(query, { query = it }, { searchTick++ }, {
                            // Closing search also clears the query, so the board stops filtering.
                            searchOpen = false
                            query = ""
                        })
                    }
                    Column {
                        if (searchOpen) {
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
                                title()
                                Spacer(Modifier.weight(1f))
                                actions()
                            }
                        } else {
                            TopAppBar(
                                title = { title() },
                                actions = { actions() },
                                colors = TopAppBarDefaults.topAppBarColors(
                                    containerColor = MaterialTheme.colorScheme.background,
                                    scrolledContainerColor = MaterialTheme.colorScheme.background))
                        }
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
