/*
 * Shows one person from an in-memory tree and lets the user change them through an Api.
 * ExpandedPersonScreen keeps every sheet, dialog and busy flag as remembered state. Two of those
 * flags replace the whole view with a change-request screen or a card-info screen by returning
 * early, so they decide what is shown. Edits, additions and deletions are sent to the Api and
 * reported to the caller through callbacks; the screen never changes the tree itself. Parents,
 * spouses and children are found by walking the tree's unions and filiations and then looking up
 * each id in the persons list. Ids with no matching person are dropped.
 */
package app.rentevia.android.whiteboard

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.rentevia.android.R
import app.rentevia.android.core.Api
import app.rentevia.android.core.Filiation
import app.rentevia.android.core.Person
import app.rentevia.android.core.Tree
import app.rentevia.android.core.Union
import app.rentevia.android.designkit.sexColor
import app.rentevia.android.designkit.GroupCard
import app.rentevia.android.designkit.SectionLabel
import app.rentevia.android.designkit.stableImage
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch

/**
 * Full person detail: header, review state, photos, relative lists and the
 * add / edit / reset-invite / delete affordances. Goes back when the person
 * is no longer in the tree.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExpandedPersonScreen(
    personId: String,
    tree: Tree,
    api: Api,
    onPersonUpdated: (Person) -> Unit,
    onAdded: (List<Person>, Union?, Filiation?) -> Unit,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
    onDeleted: () -> Unit = {},
    reloadTree: suspend () -> Unit = {},
) {
    // This is a linear search by id over the tree's persons. If the id is gone, for example after
    // a delete and a tree reload, the screen draws nothing. It calls onBack from a LaunchedEffect
    // keyed on Unit, so the call runs as an effect after composition and not during it.
    val person = tree.persons.find { it.id == personId }
    if (person == null) {
        LaunchedEffect(Unit) { onBack() }
        return
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var showEditSheet by remember { mutableStateOf(false) }
    var showAddSheet by remember { mutableStateOf<AddKind?>(null) }
    var menuExpanded by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // The MutableState object is kept alongside the delegated variable so the object itself can be
    // passed to deletePerson. Both point at the same state, so a write on either side is seen on
    // the other.
    val deletingState = remember { mutableStateOf(false) }
    var deleting by deletingState
    // errorMessageState is shared in the same way, and one dialog shows every message from delete
    // and reset-invite. A non-null value shows the dialog, and null hides it.
    val errorMessageState = remember { mutableStateOf<String?>(null) }
    var errorMessage by errorMessageState
    /** When set, closing the message dialog also leaves the screen. */
    val leaveAfterMessageState = remember { mutableStateOf(false) }
    var leaveAfterMessage by leaveAfterMessageState
    var confirmReset by remember { mutableStateOf(false) }
    var resetting by remember { mutableStateOf(false) }
    var showParentChooser by remember { mutableStateOf(false) }
    var showCrDetail by remember { mutableStateOf(false) }
    var cardInfo by remember { mutableStateOf(false) }

    // A person with an open change request is locked for editing.
    val locked = (person.crStatus ?: "none") != "none"

    // crId is copied to a local so the null check below lets it be passed to CrDetailScreen as a
    // non-null String.
    val crId = person.crId
    // The change-request screen replaces this whole screen while showCrDetail is set, and its
    // close callback clears the flag. The flag is only set from the review card, which requires
    // crInvolved to be true and crId to be present. It is checked before cardInfo, so it wins if
    // both flags are set.
    if (showCrDetail && crId != null) {
        CrDetailScreen(
            crId,
            api,
            { reloadTree() },
            { showCrDetail = false },
        )
        return
    }

    // The card-info screen takes over in the same way. It can be opened from the info button or
    // from the edit sheet's last callback, and closing it clears the flag and returns here.
    if (cardInfo) {
        CardInfoScreen(
            personId,
            api,
            reloadTree,
            { cardInfo = false },
        )
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        person.displayName,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.back),
                        )
                    }
                },
                actions = {
                    IconButton(onClick = { cardInfo = true }) {
                        Icon(Icons.Default.Info, contentDescription = stringResource(R.string.card_info_title))
                    }
                    IconButton(onClick = {
                        scope.launch { sharePerson(api, personId, context) }
                    }) {
                        Icon(Icons.Default.Share, contentDescription = stringResource(R.string.invite_action))
                    }
                    if (!locked) {
                        Box {
                            IconButton(onClick = { menuExpanded = true }) {
                                Icon(
                                    Icons.Default.PersonAdd,
                                    contentDescription = stringResource(R.string.add_relative),
                                )
                            }
                            DropdownMenu(
                                expanded = menuExpanded,
                                onDismissRequest = { menuExpanded = false },
                            ) {
                                // The spouse entry is offered only while the person is a partner,
                                // on either side, in fewer than 4 unions. For example, 3 unions
                                // still show it and 4 hide it. This counts unions, not distinct
                                // spouses, so two unions with the same partner count twice.
                                if (tree.unions.count {
                                        it.partnerAId == person.id || it.partnerBId == person.id
                                    } < 4) {
                                    DropdownMenuItem(
                                        text = { Text(stringResource(R.string.add_spouse)) },
                                        onClick = {
                                            menuExpanded = false
                                            showAddSheet = AddKind.SPOUSE
                                        },
                                    )
                                }
                                // The child entry needs at least one spouse, because childrenOf
                                // finds children only through the person's unions.
                                if (spousesOf(tree, person).isNotEmpty()) {
                                    DropdownMenuItem(
                                        text = { Text(stringResource(R.string.add_child)) },
                                        onClick = {
                                            menuExpanded = false
                                            showAddSheet = AddKind.CHILD
                                        },
                                    )
                                }
                                // The add-parents entry appears only when parentsOf finds nobody.
                                // That also happens when filiations exist but point to unions or
                                // persons that are missing from the tree.
                                if (parentsOf(tree, person).isEmpty()) {
                                    DropdownMenuItem(
                                        text = { Text(stringResource(R.string.add_parents)) },
                                        onClick = {
                                            menuExpanded = false
                                            showParentChooser = true
                                        },
                                    )
                                }
                            }
                        }
                    }
                    if (!locked) {
                        IconButton(onClick = { showEditSheet = true }) {
                            Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.action_edit))
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    scrolledContainerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
    ) { inner ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
        ) {
            Spacer(Modifier.height(8.dp))
            HeaderCard(person)

            // The review card appears only while locked. A crStatus of "delete_pending" picks the
            // delete icon and title, and any other non-"none" status picks the schedule icon. The
            // primary tint applies only when crInvolved is exactly true, so a null value is
            // treated as not involved.
            if (locked) {
                Spacer(Modifier.height(12.dp))
                GroupCard {
                    Column(Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                if (person.crStatus == "delete_pending") Icons.Default.Delete
                                else Icons.Default.Schedule,
                                contentDescription = null,
                                tint = if (person.crInvolved == true) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Spacer(Modifier.width(10.dp))
                            Column {
                                Text(
                                    stringResource(
                                        if (person.crStatus == "delete_pending") R.string.review_delete_title
                                        else R.string.review_pending_title,
                                    ),
                                    style = MaterialTheme.typography.titleSmall,
                                )
                                Text(
                                    stringResource(R.string.review_locked_note),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                        // Only a person involved in the request, with a known request id, gets the
                        // button that opens its detail.
                        if (person.crInvolved == true && person.crId != null) {
                            Spacer(Modifier.height(8.dp))
                            TextButton(onClick = { showCrDetail = true }) {
                                Text(stringResource(R.string.review_open))
                            }
                        }
                    }
                }
            }

            SectionLabel(stringResource(R.string.photos_title))
            GroupCard {
                Box(Modifier.padding(12.dp)) {
                    // A new main photo is pushed up as a copy of this person with only
                    // mainPhotoUrl changed.
                    PhotoGallerySection(
                        personId,
                        api,
                        { url ->
                            onPersonUpdated(person.copy(mainPhotoUrl = url))
                        },
                    )
                }
            }

            // All three relation lists are rebuilt on every recomposition by scanning the tree's
            // lists. Empty groups are skipped.
            RelationGroup(stringResource(R.string.person_parents), parentsOf(tree, person), onOpen)
            RelationGroup(stringResource(R.string.person_spouses), spousesOf(tree, person), onOpen)
            RelationGroup(stringResource(R.string.person_children), childrenOf(tree, person), onOpen)

            // The reset button needs canResetInvite to be exactly true and the person not to be
            // locked. It is disabled while a reset request is in flight.
            if (person.canResetInvite == true && !locked) {
                Spacer(Modifier.height(16.dp))
                TextButton(
                    onClick = { confirmReset = true },
                    enabled = !resetting,
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                ) { Text(stringResource(R.string.reset_invite)) }
            }

            // The delete button depends only on canDelete, not on the lock. While a delete runs,
            // the button is disabled and its label switches to the deleting text.
            if (person.canDelete == true) {
                Spacer(Modifier.height(16.dp))
                TextButton(
                    onClick = { confirmDelete = true },
                    enabled = !deleting,
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                ) {
                    Icon(Icons.Default.Delete, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        stringResource(
                            if (deleting) R.string.deleting else R.string.delete_person,
                        ),
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // The edit sheet gets reloadTree and onPersonUpdated for saving. Its last callback closes the
    // sheet and opens the card-info screen in the same step.
    if (showEditSheet) {
        EditPersonSheet(
            person,
            api,
            { showEditSheet = false },
            onPersonUpdated,
            reloadTree,
            {
                showEditSheet = false
                cardInfo = true
            },
        )
    }
    // A non-null AddKind both shows the add sheet and tells it whether to add a spouse or a child.
    // Clearing the kind to null closes the sheet.
    showAddSheet?.let { kind ->
        AddRelativeSheet(
            person,
            tree,
            kind,
            api,
            { showAddSheet = null },
            onAdded,
        )
    }
    if (showParentChooser) {
        AddParentsSheet(
            person,
            tree,
            api,
            { showParentChooser = false },
            onAdded,
        )
    }
    // Confirming closes the dialog and sets deleting before the coroutine starts, so the button is
    // disabled at once. deletePerson receives the error, leave and deleting state objects, so it
    // can set them itself.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    deleting = true
                    scope.launch {
                        // On success onDeleted runs. The screen doesn't navigate itself, and the
                        // caller decides where to go. An opened change request or an API error
                        // comes back as the message.
                        runCatching {
                            deletePerson(
                                api, personId, person, onDeleted, context,
                                errorMessageState, leaveAfterMessageState, deletingState,
                            )
                        }
                            .onFailure {
                                // After a thrown failure, dismissing the message must not leave
                                // the screen. The message falls back to the delete_failed text
                                // with the person's name when the exception has no message.
                                leaveAfterMessage = false
                                errorMessage = it.message
                                    ?: context.getString(R.string.delete_failed, person.displayName)
                            }
                        // deleting is cleared after success and after failure alike, once
                        // deletePerson has returned or thrown.
                        deleting = false
                    }
                }) {
                    Text(stringResource(R.string.delete_person))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.delete_person)) },
            text = { Text(stringResource(R.string.delete_person_msg, person.displayName)) },
        )
    }
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmReset = false
                    resetting = true
                    scope.launch {
                        // On success the tree is reloaded before the done message is set, so the
                        // person's fields are refreshed by the time the message shows. The message
                        // is shown with leaveAfterMessage cleared, so OK keeps the user here.
                        runCatching { api.resetInvite(personId) }
                            .onSuccess {
                                reloadTree()
                                leaveAfterMessage = false
                                errorMessage = context.getString(R.string.reset_invite_done)
                            }
                            .onFailure {
                                errorMessage = it.message
                                    ?: context.getString(R.string.reset_invite_failed)
                            }
                        // resetting is cleared after success or failure, which enables the reset
                        // button again.
                        resetting = false
                    }
                }) { Text(stringResource(R.string.reset_invite)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmReset = false }) {
                    Text(stringResource(R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.reset_invite)) },
            text = {
                Text(stringResource(R.string.reset_invite_msg, person.displayName))
            },
        )
    }
    // Tapping outside the dialog only clears the message. Only the OK button checks
    // leaveAfterMessage and may call onDeleted.
    errorMessage?.let { msg ->
        AlertDialog(
            onDismissRequest = { errorMessage = null },
            confirmButton = {
                TextButton(onClick = {
                    val leave = leaveAfterMessage
                    errorMessage = null
                    if (leave) onDeleted()
                }) { Text("OK") }
            },
            text = { Text(msg) },
        )
    }
}

/** Shares a link to the person through the system share sheet. */
private suspend fun sharePerson(api: Api, personId: String, context: Context) {
    // The link is sent as plain text through a chooser with no title. If personShareLink throws,
    // the failure is swallowed by runCatching and no share sheet opens.
    runCatching { api.personShareLink(personId) }
        .onSuccess { link ->
            context.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, link),
                    null,
                ),
            )
        }
}

/**
 * Shows the avatar beside the name, followed by an optional years line and an optional sex label.
 * Each optional line is left out when years or sexLabel returns null.
 */
@Composable
private fun HeaderCard(person: Person) {
    GroupCard {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DetailAvatar(person)
            Spacer(Modifier.width(14.dp))
            Column {
                Text(
                    person.displayName,
                    fontWeight = FontWeight.Bold,
                    fontSize = 19.sp,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                years(person)?.let {
                    Text(it, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                sexLabel(person.sex)?.let { labelRes ->
                    Text(
                        stringResource(labelRes),
                        fontSize = 14.sp,
                        color = sexColor(person.sex),
                    )
                }
            }
        }
    }
}

@Composable
private fun DetailAvatar(person: Person) {
    // The sex colour drives the ring around the avatar at half opacity and the placeholder icon at
    // 0.7 opacity.
    val sexAccent = sexColor(person.sex)
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .border(1.5.dp, sexAccent.copy(alpha = 0.5f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The placeholder icon is drawn first in the Box. When a main photo exists, the cropped
        // circular image is drawn over it at full size, so the icon stays visible only where the
        // image has not painted.
        Icon(
            Icons.Default.Person,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = sexAccent.copy(alpha = 0.7f),
        )
        person.mainPhotoUrl?.let { url ->
            AsyncImage(
                model = stableImage(url),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/** A relation section, skipped when empty. */
@Composable
private fun RelationGroup(title: String, people: List<Person>, onOpen: (String) -> Unit) {
    if (people.isEmpty()) return
    SectionLabel(title)
    GroupCard {
        people.forEachIndexed { index, person ->
            if (index > 0) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 40.dp),
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
                )
            }
            // The whole row is clickable and passes the relative's id to onOpen, which lets the
            // caller navigate to that person.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpen(person.id) }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(sexColor(person.sex)),
                )
                Spacer(Modifier.width(12.dp))
                Text(
                    person.displayName,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                )
            }
        }
    }
}

/**
 * Only the exact strings "male" and "female" get a label. Null or any other value returns null,
 * and the header then shows no sex line.
 */
private fun sexLabel(sex: String?): Int? = when (sex) {
    "male" -> R.string.sex_male
    "female" -> R.string.sex_female
    else -> null
}

/**
 * Starts from the filiations that name this person as the child, resolves each to its union, and
 * collects both partners of each union. Filiations whose union is missing are skipped.
 */
private fun parentsOf(tree: Tree, person: Person): List<Person> {
    // Using a set means parents shared across several unions appear once. Because the set keeps
    // insertion order, the result follows filiation order. For example, unions U1 with partners A
    // and B and U2 with partners A and C give A, B, C.
    val parentIds = mutableSetOf<String>()
    tree.filiations
        .filter { it.childId == person.id }
        .mapNotNull { filiation -> tree.unions.find { it.id == filiation.unionId } }
        .forEach { parentIds.add(it.partnerAId); parentIds.add(it.partnerBId) }
    // Ids with no matching person in the tree are dropped rather than failing.
    return parentIds.mapNotNull { id -> tree.persons.find { it.id == id } }
}

/**
 * Collects the other partner from every union that has this person on either side. The set turns
 * two unions with the same partner into one entry.
 */
private fun spousesOf(tree: Tree, person: Person): List<Person> {
    val spouseIds = mutableSetOf<String>()
    tree.unions.forEach { union ->
        when (person.id) {
            union.partnerAId -> spouseIds.add(union.partnerBId)
            union.partnerBId -> spouseIds.add(union.partnerAId)
        }
    }
    return spouseIds.mapNotNull { id -> tree.persons.find { it.id == id } }
}

/**
 * Gathers the ids of all unions in which this person is a partner, then takes the children of
 * every filiation attached to one of those unions. Each child appears once, even when they belong
 * to several of those unions.
 */
private fun childrenOf(tree: Tree, person: Person): List<Person> {
    val personUnionIds = tree.unions
        .filter { it.partnerAId == person.id || it.partnerBId == person.id }
        .map { it.id }
        .toSet()
    return tree.filiations
        .filter { it.unionId in personUnionIds }
        .map { it.childId }
        .toSet()
        .mapNotNull { id -> tree.persons.find { it.id == id } }
}

/** Years line: "birth – death", or whichever of the two is known. */
private fun years(person: Person): String? {
    val birth = person.birth?.display
    val death = person.death?.display
    return when {
        birth != null && death != null -> "$birth – $death"
        birth != null -> birth
        death != null -> death
        else -> null
    }
}
