/*
 * Building blocks for grouped, settings-style lists. SectionLabel captions a section, GroupCard
 * wraps its rows in one outlined rounded surface, and GroupDivider separates consecutive rows
 * inside that card.
 */
package app.rentevia.android.designkit

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One grouped section: rows stacked in a rounded surface card. */
@Composable
fun GroupCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(BrandMetrics.card),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)),
    ) {
        // The content is stacked with no spacing or padding of its own.
        Column(content = content)
    }
}

/** Hairline between the rows of a [GroupCard]. */
@Composable
fun GroupDivider() {
    // Inset 16dp at the start only, so the hairline runs to the card's end edge.
    HorizontalDivider(
        modifier = Modifier.padding(start = 16.dp),
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
    )
}

/** Small caption above a [GroupCard]; it brings the space that separates sections. */
@Composable
fun SectionLabel(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 4.dp, top = 20.dp, bottom = 6.dp),
        fontSize = 12.sp,
        letterSpacing = 0.8.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
