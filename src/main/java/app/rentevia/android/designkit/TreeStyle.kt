/*
 * Holds fixed card and union sizes, with card width and height also in dp.
 */
package app.rentevia.android.designkit

import androidx.compose.ui.unit.dp

object TreeStyle {
    const val cardW = 252.0
    const val cardH = 115.0
    val cardWDp = cardW.dp
    val cardHDp = cardH.dp
    const val unionSize = 42.0
}
