/*
 * Bundles a center Pt, a Compose Color and an Int named kids.
 */
package app.rentevia.android.whiteboard

import androidx.compose.ui.graphics.Color

data class UnionCircle(val center: Pt, val color: Color, val kids: Int)
