package app.rentevia.android.whiteboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import app.rentevia.android.core.Api
import app.rentevia.android.core.Filiation
import app.rentevia.android.core.GenBand
import app.rentevia.android.core.Person
import app.rentevia.android.core.Tree
import app.rentevia.android.core.Union

/**
 * The board as the signed-in screen shows it: [WhiteboardScreen] plus card selection and the
 * add-parents sheet. A tap selects a card; a tap on the selected card opens it.
 */
@Composable
fun Whiteboard(
    tree: Tree,
    api: Api,
    canEdit: Boolean,
    myPersonId: String?,
    focusPersonId: String?,
    recenterTick: Int,
    format: String,
    bands: List<GenBand>,
    query: String,
    searchTick: Int,
    selectedId: String?,
    onSelect: (String) -> Unit,
    onOpen: (String) -> Unit,
    onAdded: (List<Person>, Union?, Filiation?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The tap handler outlives recompositions, so it reads the selection through this.
    val selected by rememberUpdatedState(selectedId)
    // Person whose add-parents sheet is open; null means closed.
    var addParentsFor by remember { mutableStateOf<Person?>(null) }
    WhiteboardScreen(
        tree = tree,
        myPersonId = myPersonId,
        recenterTick = recenterTick,
        onSelect = { p -> if (p.id == selected) onOpen(p.id) else onSelect(p.id) },
        focusPersonId = focusPersonId,
        bands = bands,
        format = format,
        editable = canEdit,
        onAddParent = { addParentsFor = it },
        searchQuery = query,
        searchSubmitTick = searchTick,
        modifier = modifier,
    )
    addParentsFor?.let { person ->
        AddParentsSheet(person, tree, api, { addParentsFor = null }, onAdded)
    }
}
