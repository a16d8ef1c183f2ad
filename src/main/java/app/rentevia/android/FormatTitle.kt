package app.rentevia.android

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import app.rentevia.android.auth.AuthViewModel
import app.rentevia.android.core.Api
import app.rentevia.android.core.Filiation
import app.rentevia.android.core.GenBand
import app.rentevia.android.core.InviteReq
import app.rentevia.android.core.InviteResp
import app.rentevia.android.core.Person
import app.rentevia.android.core.Space
import app.rentevia.android.core.Tree
import app.rentevia.android.core.Union
import app.rentevia.android.whiteboard.AddParentsSheet
import app.rentevia.android.whiteboard.LayoutCache
import app.rentevia.android.whiteboard.WhiteboardScreen
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SignedInScreen(
    model: AuthViewModel,
) {
    // Load the spaces and open the first one.
    var tree by remember { mutableStateOf<Tree?>(null) }
    var spaces by remember { mutableStateOf<List<Space>>(emptyList()) }
    var err by remember { mutableStateOf<String?>(null) }
    // Whiteboard view state.
    var selectedPid by remember { mutableStateOf<String?>(null) }
    var recenterTick by remember { mutableStateOf(10) }
    var searchQuery by remember { mutableStateOf("") }
    var searchSubmitTick by remember { mutableStateOf(10) }
    // Person id handed to the whiteboard; cleared once the whiteboard reports a person.
    var pendingPid by remember { mutableStateOf<String?>(null) }
    // Person whose add-parents sheet is open.
    var addParentsFor by remember { mutableStateOf<Person?>(null) }
    // Ids of the persons reported by the whiteboard during this session.
    val addedPersonIds = remember { mutableStateListOf<String>() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Built once; each request asks the view model for its token, and a null token becomes an
    // empty string.
    val api = remember { Api(tokenProvider = { model.idToken() ?: "" }) }
    // Active display format and classic toggles for the TopAppBar.
    var activeFormat by remember { mutableStateOf("rentevia") }
    // Refilled from the cached classic layout each time "classic" is picked. The old list is kept after
    // switching away, but is only passed on while the format is "classic".
    var allToggles by remember { mutableStateOf<List<GenBand>>(emptyList()) }
    var menuOpen by remember { mutableStateOf(false) }

    // Adds what the add-parents sheet created to the tree.
    val onParentsAdded: (List<Person>, Union?, Filiation?) -> Unit = { added, union, filiation ->
        tree = tree?.let { t ->
            t.copy(persons = t.persons + added, unions = t.unions + listOfNotNull(union),
                filiations = t.filiations + listOfNotNull(filiation))
        }
        selectedPid = null
        recenterTick++
        err = null
    }

    // Runs once while this composable stays in composition. Only the first space's tree is
    // fetched. With no spaces, tree stays null and the screen keeps showing "Loading…".
    LaunchedEffect(Unit) {
        try {
            val s = api.get<List<Space>>("/v1/spaces")
            spaces = s
            if (s.isNotEmpty()) {
                api.spaceId = s.first().id
                tree = api.get<Tree>("/v1/tree")
            }
        } catch (e: Exception) {
            // A throwable with no message still leaves err non-null, so the error branch wins.
            err = e.message ?: "load failed"
        }
    }
    // Copied into a local val so the compiler can smart-cast it to non-null in the else branch; a
    // delegated state property can't be smart-cast.
    val currentTree = tree
    when {
        // Any non-null err replaces the whole scaffold, because it is checked before the tree.
        err != null -> Text("Error: $err")
        currentTree == null -> Text("Loading…")
        else -> {
            // A null role or any role other than admin gives false.
            val isOwner = spaces.firstOrNull()?.role == "admin"
            Scaffold(
                topBar = {
                    // Space-name leading affordance (sign-out + invite code). Hidden until spaces
                    // have loaded so the chip doesn't flash "My Family Tree" on every boot.
                    val selTree = tree
                    val hasSpace = spaces.isNotEmpty()

                    TopAppBar(
                        title = { FormatTitle(
                    allowToggles = hasSpace,
                    fmt = activeFormat,
                    enabled = selTree != null,
                    onSelect = { format ->
                        // Sync the Whiteboard's classic-format toggle state.
                        if (format == "classic") allToggles = selTree?.let { LayoutCache.get(it, "classic")?.bands }.orEmpty()
                        activeFormat = format
                    },
                ) },
                        navigationIcon = {
                            if (hasSpace) {
                                // Putting the menu in the same Column as the button anchors it
                                // under the button.
                                Column {
                                    val treeName = spaces.firstOrNull()?.name ?: "My Family Tree"
                                    androidx.compose.material3.TextButton(
                                        onClick = { menuOpen = true },
                                    ) { Text(treeName) }
                                    DropdownMenu(
                                        expanded = menuOpen,
                                        onDismissRequest = { menuOpen = false },
                                    ) {
                                        // "Get invite code" mints a fresh one-shot invite token
                                        // for my own person and shows it.
                                        DropdownMenuItem(
                                            text = { Text("Get invite code") },
                                            onClick = {
                                                menuOpen = false
                                                scope.launch {
                                                    // The invite code, or the failure, shows as a toast, so
                                                    // the board stays.
                                                    val text = try { "Invite code: ${api.post<InviteResp>("/v1/invites", InviteReq(spaces.first().personId ?: "")).url}" }
                                                    catch (e: Exception) { e.message ?: context.getString(R.string.err_invite) }
                                                    Toast.makeText(context, text, Toast.LENGTH_LONG).show()
                                                }
                                            },
                                        )
                                        HorizontalDivider()
                                        DropdownMenuItem(
                                            text = { Text("Sign out") },
                                            onClick = { model.signOut() },
                                        )
                                    }
                                }
                            }
                        },
                    )
                },
            ) { padding ->
                WhiteboardScreen(
                    currentTree,
                    selectedPid,
                    recenterTick,
                    { person ->
                        pendingPid = null
                        // The list keeps duplicates, so a person reported twice appears twice.
                        addedPersonIds.add(person.id)
                    },
                    pendingPid,
                    if (activeFormat == "classic") allToggles else emptyList(),
                    activeFormat,
                    isOwner,
                    { addParentsFor = it },
                    searchQuery,
                    searchSubmitTick,
                    androidx.compose.ui.Modifier.padding(padding),
                )
                // The sheet's dismiss callback is the only place here that clears addParentsFor.
                // onParentsAdded adds the new parents to the tree, clears the selection and
                // recenters.
                addParentsFor?.let { person ->
                    AddParentsSheet(person, currentTree, api, { addParentsFor = null }, onParentsAdded)
                }
            }
        }
    }
}

/**
 * Dropdown menu for switching display format.
 *
 * Renders a small text button showing the current format name.
 * While open, a DropdownMenuItem list of available formats appears.
 * Without [allowToggles] only the app name is shown.
 */
@Composable
fun FormatTitle(allowToggles: Boolean, fmt: String, enabled: Boolean, onSelect: (String) -> Unit,) {
    // Before any space is loaded, only the app name is shown and no format menu exists.
    if (allowToggles) {
        // Remembered inside the branch, so the open state is dropped whenever allowToggles turns
        // false, and the menu comes back closed.
        var expanded by remember { mutableStateOf(false) }
        // The Box gives the DropdownMenu the button as its anchor.
        Box {
            TextButton(
                onClick = { expanded = true },
                modifier = androidx.compose.ui.Modifier.testTag("format-selector"),
                enabled = enabled,
            ) {
                // Any value other than "classic", including "radial" from the first item, shows
                // the RenteVia label.
                Text(if (fmt == "classic") stringResource(R.string.fmt_classic) else stringResource(R.string.fmt_rentevia))
                Icon(Icons.Default.ArrowDropDown, contentDescription = null)
            }
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
            ) {
                DropdownMenuItem(
                    text = { Text("✨ RenteVia (radial)") },
                    onClick = { expanded = false; onSelect("radial") },
                )
                DropdownMenuItem(
                    text = { Text("🌳 Classic Tree") },
                    onClick = { expanded = false; onSelect("classic") },
                )
            }
        }
    } else {
        Text(stringResource(R.string.app_name))
    }
}
