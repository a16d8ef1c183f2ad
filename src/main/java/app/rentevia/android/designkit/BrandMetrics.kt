package app.rentevia.android.designkit

import androidx.compose.ui.unit.dp

// Corner radii for cards, fields and icons.
object BrandMetrics {
    /**
     * Values are in dp, so radii scale with screen density.
     */
    val card = 20.dp
    val field = 14.dp
    val icon = 30.dp
}
