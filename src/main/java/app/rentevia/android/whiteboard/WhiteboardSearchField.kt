/*
 * A single-line Compose text field that shows the caller's query, reports each edit through
 * onQueryChange, and hands submit and dismiss back to the caller. Focus is requested once, on
 * first composition, through a remembered FocusRequester. Both the IME Search action and a
 * hardware Enter or NumPadEnter key-up go through one local commit, which hides the soft keyboard
 * and then calls onSubmit. The close icon, an Esc key-up and system Back each call onClose. The
 * field keeps no state of its own, so the caller holds the query and decides when to remove the
 * field.
 */
package app.rentevia.android.whiteboard

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import app.rentevia.android.R

/** Inline search field for the Whiteboard toolbar: auto-focuses on open and is dismissed
 * via a trailing close button, Esc, or Back. */
@Composable
fun WhiteboardSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so the same requester survives recomposition and stays tied to the focusRequester
    // modifier below.
    val focusRequester = remember { FocusRequester() }
    // Can be null when no soft keyboard controller is available, which is why commit uses a safe
    // call.
    val keyboard = LocalSoftwareKeyboardController.current

    // Auto-focus on open.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // Back closes the field instead of leaving the screen while it's open.
    BackHandler(onBack = onClose)

    // One submit path for IME Search (onSearch below) and hardware Enter.
    fun commit() {
        keyboard?.hide()
        onSubmit()
    }

    // Transparent container colors in both focus states let whatever is behind the field show
    // through.
    TextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier
            .fillMaxWidth()
            .focusRequester(focusRequester)
            .testTag("wb-search-field")
            .onPreviewKeyEvent { event ->
                when {
                    // Enter is consumed on both key-down and key-up so the TextField never
                    // receives it, but commit runs only once, on key-up.
                    event.key == Key.Enter || event.key == Key.NumPadEnter -> {
                        if (event.type == KeyEventType.KeyUp) commit()
                        true
                    }
                    // Esc follows the same pattern: it is consumed in both phases, and onClose
                    // fires once, on key-up.
                    event.key == Key.Escape -> {
                        if (event.type == KeyEventType.KeyUp) onClose()
                        true
                    }
                    else -> false
                }
            },
        placeholder = { Text(stringResource(R.string.wb_search_hint)) },
        trailingIcon = {
            // Visible affordance to close an open search field, like pressing Esc.
            IconButton(
                onClick = onClose,
                modifier = Modifier.testTag("wb-search-close"),
            ) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = stringResource(R.string.wb_search_close),
                )
            }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { commit() }),
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
        ),
    )
}
