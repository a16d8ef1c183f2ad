package app.rentevia.android

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.rentevia.android.core.Api
import app.rentevia.android.core.Filiation
import app.rentevia.android.core.GenBand
import app.rentevia.android.core.LayoutPrefs
import app.rentevia.android.core.Person
import app.rentevia.android.core.Space
import app.rentevia.android.core.Tree
import app.rentevia.android.core.TreeCache
import app.rentevia.android.core.Union
import app.rentevia.android.whiteboard.layoutNeedsRecompute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun treeValue(state: MutableState<Tree?>): Tree? = state.value

private fun spaceList(state: MutableState<List<Space>>): List<Space> = state.value

private fun isPanelOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPanelOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectedTitle(state: MutableState<String>): String = state.value

private fun cacheKeyA(state: MutableState<String>): String = state.value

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

private fun cacheKeyB(state: MutableState<String>): String = state.value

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
    cacheKeyA: MutableState<String>,
    cacheKeyB: MutableState<String>,
    person: Person,
) {
    val current = tree.value
    // Every person whose id matches is replaced. If none match, the list keeps its content but the
    // tree is still written to the cache below.
    tree.value = current?.copy(
        persons = current.persons.map { person0 -> if (person0.id == person.id) person else person0 },
    )
    val latest = tree.value
    // A null tree stays null through copy, so nothing is cached.
    if (latest != null) {
        TreeCache.save(context, api.spaceId, cacheKeyA.value, cacheKeyB.value, latest)
    }
}

private fun onPersonsAdded(
    draftPersons: SnapshotStateList<Person>,
    scope: CoroutineScope,
    tree: MutableState<Tree?>,
    context: Context,
    api: Api,
    cacheKeyA: MutableState<String>,
    cacheKeyB: MutableState<String>,
    markDirty: (Any?, Any?) -> Any?,
    isLoading: MutableState<Boolean>,
    pendingCount: MutableState<Int>,
    badgeCount: MutableState<Int>,
    newPersons: List<Person>,
    inserted: Union?,
    inlineFil: Filiation?,
) {
    val current = tree.value
    // New persons are appended as given. An id already in the tree is not merged, so it would
    // appear twice. The union and filiation are added only when non-null.
    tree.value = current?.copy(
        persons = current.persons + newPersons,
        unions = if (inserted != null) current.unions + inserted else current.unions,
        filiations = if (inlineFil != null) current.filiations + inlineFil else current.filiations,
    )

    // The cache is written before the save is launched, so the local copy holds the additions even
    // if that save fails.
    val latest = tree.value
    if (latest != null) {
        TreeCache.save(context, api.spaceId, cacheKeyA.value, cacheKeyB.value, latest)
    }

    // The draft is cleared and the save is launched even when the tree was null and nothing was
    // added.
    draftPersons.clear()
    scope.launch {
        saveAddedPersons(markDirty, newPersons, isLoading, pendingCount, badgeCount)
    }
}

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
    // The search panel closes right away, before the search runs, so it stays closed whatever the
    // search returns.
    isSearchOpen.value = false
    scope.launch {
        submitSearch(query, searchPersons, focusPerson, isLoading, pendingCount, badgeCount, isDialogShown)
    }
}

private fun onDismiss(scope: CoroutineScope, isDialogShown: MutableState<Boolean>, loadTree: (Any?) -> Any?) {
    // The dialog is hidden before the dismiss work starts.
    isDialogShown.value = false
    scope.launch {
        dismissDialog(loadTree)
    }
}

private fun onClearList(
    draftPersons: SnapshotStateList<Person>,
    scope: CoroutineScope,
    loadTree: (Any?, Any?) -> Any?,
    cacheKeyA: MutableState<String>,
) {
    draftPersons.clear()
    scope.launch {
        clearAndReload(loadTree, cacheKeyA)
    }
}

@Composable
private fun titleSection(
    showLayoutPicker: Boolean,
    context: Context,
    scope: CoroutineScope,
    loadTree: (Any?, Any?) -> Any?,
    startBoot: (Any?) -> Any?,
    layoutMode: MutableState<String>,
    isLoading: MutableState<Boolean>,
    tree: MutableState<Tree?>,
) {
    val mode = layoutMode.value
    // The title treats the tree as loaded whenever no load is running.
    val loaded = !isLoading.value
    // The lambda reads layoutMode and tree through their state holders when it runs, so it sees
    // current values without those holders being keys.
    val onLayoutChosen = remember(context, scope, loadTree, startBoot) {
        { newMode: String ->
            onModeChanged(context, scope, layoutMode, tree, loadTree, startBoot, newMode)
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
    loadTree: (Any?, Any?) -> Any?,
    startBoot: (Any?) -> Any?,
    newMode: String,
) {
    // The new mode is kept in state and in preferences before either branch starts, so it persists
    // even if the launched work fails.
    layoutMode.value = newMode
    LayoutPrefs.set(context, newMode)
    val current = tree.value
    // A null tree passes a null format to the check.
    if (layoutNeedsRecompute(current?.layoutFormat, newMode)) {
        scope.launch {
            applyLayoutRecompute(loadTree, newMode)
        }
    } else {
        // When the layout fits, the tree is not reloaded. Only startBoot is handed on.
        scope.launch {
            applyLayoutKeep(startBoot)
        }
    }
}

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

    // The spinner needs both the search flag and a running load.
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
            val clearEdit = clearEdit@ {
                draftText.value = null
                // The counter only goes up here. Each click adds one, even when the draft was
                // already null.
                badgeCount.value += 1
            }
            clearEdit()
        }
    }
    IconButton(onClick = onClearClick) {
        Icon(Icons.Default.DeleteSweep, contentDescription = stringResource(R.string.clear_all))
    }

    // Keyed on isMenuOpen, so a new state holder gets a fresh click handler.
    val openSettings = remember(isMenuOpen) { { isMenuOpen.value = true } }
    IconButton(onClick = openSettings) {
        Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.nav_settings))
    }
}
