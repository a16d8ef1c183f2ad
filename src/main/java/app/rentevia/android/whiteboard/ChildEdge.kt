package app.rentevia.android.whiteboard

import androidx.compose.ui.graphics.Color

/** One multi-segment child edge: its colour, polyline points and level. */
data class ChildEdge(val color: Color, val pts: List<Pt>, val level: Int = 0)
