package app.rentevia.android.core

import app.rentevia.android.designkit.TreeStyle

/**
 * Camera frame for a set of search results: the world-point `(cx, cy)` to center on
 * and the `zoom` to show them at. Turned into a pan offset via [offset].
 */
data class SearchFrame(val cx: Double, val cy: Double, val zoom: Double) {

    /** Pan offset for a canvas of the given size (the canvas center maps to [cx],[cy]). */
    fun offset(viewW: Double, viewH: Double): Pair<Double, Double> =
        (viewW / 2 - cx * zoom) to (viewH / 2 - cy * zoom)

    companion object {
        /**
         * Frame the results. One result centers on its card at zoom 1; several fit the
         * whole cluster into [viewW] x [viewH] (at most 1, at least [minZoom]). Null when
         * there are no results.
         */
        fun of(
            cardOrigins: List<Pair<Double, Double>>,
            viewW: Double,
            viewH: Double,
            minZoom: Double,
        ): SearchFrame? {
            val first = cardOrigins.firstOrNull() ?: return null
            if (cardOrigins.size == 1) {
                // Center of a 252 x 115 card.
                return SearchFrame(first.first + 126.0, first.second + 57.5, 1.0)
            }
            val minX = cardOrigins.minOf { it.first }
            val minY = cardOrigins.minOf { it.second }
            // Add card size so the box covers whole cards.
            val maxX = cardOrigins.maxOf { it.first } + TreeStyle.cardW
            val maxY = cardOrigins.maxOf { it.second } + TreeStyle.cardH
            // An unmeasured or empty view keeps zoom 1 and never gets a zero or negative fit.
            val fit = if (viewW > 0 && viewH > 0) {
                // Fit 80% of the view to leave a margin. Example: origins at x 0 and 748 span
                // 1000, so an 800-wide view gives 0.8.
                minOf(1.0, (viewW * 0.8) / (maxX - minX), (viewH * 0.8) / (maxY - minY))
            } else 1.0
            // The minZoom floor wins even if the cluster then overflows the view.
            return SearchFrame((minX + maxX) / 2, (minY + maxY) / 2, maxOf(fit, minZoom))
        }
    }
}
