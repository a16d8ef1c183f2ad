/*
 * One ghost arrow: a polyline drawn fading from childPt towards parentPt.
 */
package app.rentevia.android.whiteboard

import androidx.compose.ui.graphics.Color

data class GhostArrow(
    val id: String,
    val pts: List<Pt>,
    val color: Color,
    val childPt: Pt,
    val parentPt: Pt,
)
