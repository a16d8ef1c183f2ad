package app.rentevia.android.designkit

import androidx.compose.ui.graphics.Color

/** Fixed brand colors, independent of the theme (male/female, accent wood). */
object BrandPalette {
    /**
     * The 0xFF prefix is the alpha byte, so each color is fully opaque.
     */
    val male = Color(0xFF5B82B8)
    val female = Color(0xFFC46E97)
    val wood = Color(0xFF7C6A4E)
}
