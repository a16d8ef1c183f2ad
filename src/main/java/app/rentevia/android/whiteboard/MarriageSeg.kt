/*
 * Carries a color, two Pt values and an integer level that defaults to 0.
 */
package app.rentevia.android.whiteboard

data class MarriageSeg(
    val color: androidx.compose.ui.graphics.Color,
    val a: Pt,
    val uc: Pt,
    val level: Int = 0
)
