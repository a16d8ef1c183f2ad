/*
 * Renders a picker that lists spaces as clickable cards and hands the chosen one straight to a
 * callback. SpaceChooserScreen measures the available width and picks one of two layouts: a
 * sideways-scrolling row of fixed-width cards, or a width-capped stacked column. Both sit below an
 * emblem, a title and a subtitle. Each SpaceCard formats the owner, the person count and the
 * last-change time, the last through shortDate. Apart from scroll positions, no state is kept.
 */
package app.rentevia.android.whiteboard

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.rentevia.android.R
import app.rentevia.android.core.Space
import app.rentevia.android.designkit.BrandMetrics

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Spaces the user has access to, shown as brand cards to pick from.
 */
@Composable
fun SpaceChooserScreen(spaces: List<Space>, onPick: (Space) -> Unit) {
    // safeDrawingPadding keeps content clear of system bars and cutouts, and BoxWithConstraints
    // exposes maxWidth and maxHeight after that padding for the layout choice below.
    BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
        // At 680dp and above the row layout is used. A 700dp window gets the row, while a 400dp
        // phone gets the stacked column.
        val wide = maxWidth >= 680.dp
        // heightIn(min = maxHeight) comes after verticalScroll, so the column is at least the
        // viewport's height. Short content is then truly centred by CenterVertically, and longer
        // content still scrolls.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The null content description marks the emblem as decorative, so accessibility
            // services skip it.
            Image(
                painterResource(R.drawable.emblem),
                null,
                Modifier.size(72.dp),
            )

            Text(
                stringResource(R.string.choose_tree_title),
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
            )

            Text(
                stringResource(R.string.choose_tree_subtitle),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )

            if (wide) {
                // Laid out horizontally on wide screens, scrolling sideways when the cards do not fit.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Inside a horizontal scroll the width is unbounded, so each card needs an
                    // explicit 300dp width to get a finite, uniform size.
                    spaces.forEach { space -> SpaceCard(space, Modifier.width(300.dp), onPick) }
                }
            } else {
                // Stacked vertically on narrow screens.
                Column(
                    modifier = Modifier.widthIn(max = 420.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // fillMaxWidth is bounded by the parent's widthIn(max = 420.dp), so cards
                    // stretch on phones but stop at 420dp on mid-size screens.
                    spaces.forEach { space -> SpaceCard(space, Modifier.fillMaxWidth(), onPick) }
                }
            }
        }
    }
}

@Composable
private fun SpaceCard(space: Space, modifier: Modifier, onPick: (Space) -> Unit) {
    // This onClick overload of Surface makes the whole card clickable and reports this card's own
    // space.
    Surface(
        onClick = { onPick(space) },
        shape = RoundedCornerShape(BrandMetrics.card),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        modifier = modifier,
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A null ownerName is passed as an empty string, so the formatted text never shows the
            // word null.
            Text(
                stringResource(R.string.tree_author, space.ownerName ?: ""),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // A missing person count is shown as 0 rather than failing the format.
            Text(
                stringResource(R.string.tree_people, space.personsCount ?: 0),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // shortDate yields an empty string for a missing or unparseable time, so this line
            // still renders with a blank value.
            Text(
                stringResource(R.string.tree_changed, shortDate(space.lastChangeAt)),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Short, localized date for an ISO-8601 instant; "" if absent/unparseable. */
fun shortDate(iso: String?): String {
    if (iso == null) return ""
    // Instant.parse throws on text that is not an instant, such as a plain date without a time.
    // runCatching turns that into an empty string. The result uses the device's time zone, so an
    // instant near midnight UTC can show as the neighbouring day.
    return runCatching {
        DateTimeFormatter
            .ofLocalizedDate(FormatStyle.MEDIUM)
            .format(Instant.parse(iso).atZone(ZoneId.systemDefault()))
    }.getOrDefault("")
}
