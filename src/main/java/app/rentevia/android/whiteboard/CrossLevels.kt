package app.rentevia.android.whiteboard

import androidx.compose.ui.graphics.Color
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Ebenenzuordnung für Whiteboard-Polylines.
 *
 * - Nachbarkanten (geteilter Endpunkt) werden nicht gegeneinander geordnet.
 * - Nicht benachbarte, gleichfarbige Polylines, die sich echt kreuzen, liegen
 *   auf verschiedenen Ebenen; die kürzere (bei gleicher Länge die frühere)
 *   liegt über der längeren.
 * - Jede Gruppe sich kreuzender Polylines wird um 0 zentriert.
 *
 * Die Ebene wird beim Zeichnen über [shade] in eine hellere bzw. dunklere
 * Farbe umgesetzt.
 */
object CrossLevels {
    const val STEP_BRIGHT = 0.1
    const val STEP_CONTRAST = 0.1

    class Poly(
        val pts: List<Pt>, val e0: String, val e1: String, val color: Color,
    ) {
        // Bogenlänge und Bounding-Box der Polyline
        val len = pts.zipWithNext().sumOf { (a, b) -> hypot(b.x - a.x, b.y - a.y) }
        /**
         * An empty point list throws here.
         */
        val x0 = pts.minOf { it.x }; val x1 = pts.maxOf { it.x }
        val y0 = pts.minOf { it.y }; val y1 = pts.maxOf { it.y }
    }

    fun segCross(a: Pt, b: Pt, c: Pt, d: Pt): Boolean {
        val ux = b.x - a.x; val uy = b.y - a.y; val vx = d.x - c.x; val vy = d.y - c.y
        val den = ux * vy - uy * vx
        // Parallel or degenerate segments (including collinear overlaps) never count as a
        // crossing.
        if (abs(den) < 1e-9) return false
        val t = ((c.x - a.x) * vy - (c.y - a.y) * vx) / den
        val u = ((c.x - a.x) * uy - (c.y - a.y) * ux) / den
        // The ranges are half-open, so a crossing exactly at a shared vertex is counted once, in
        // the next segment. A crossing at the very end of a polyline's last point is never
        // counted.
        return t >= 0 && t < 1 && u >= 0 && u < 1
    }

    private fun cross(p: Poly, q: Poly): Boolean {
        // A bounding-box test rules out distant pairs before the segment-by-segment scan.
        if (p.x1 < q.x0 || q.x1 < p.x0 || p.y1 < q.y0 || q.y1 < p.y0) return false
        for (i in 1 until p.pts.size) for (j in 1 until q.pts.size)
            if (segCross(p.pts[i - 1], p.pts[i], q.pts[j - 1], q.pts[j])) return true
        return false
    }

    /** Wie [segCross], liefert aber die Parameter t,u der Kreuzung
     *  (oder `null`). */
    fun segCrossTU(a: Pt, b: Pt, c: Pt, d: Pt): Pair<Double, Double>? {
        val ux = b.x - a.x; val uy = b.y - a.y
        val vx = d.x - c.x; val vy = d.y - c.y
        val den = ux * vy - uy * vx
        if (abs(den) < 1e-9) return null
        val t = ((c.x - a.x) * vy - (c.y - a.y) * vx) / den
        val u = ((c.x - a.x) * uy - (c.y - a.y) * ux) / den
        if (t < 0 || t >= 1 || u < 0 || u >= 1) return null
        return t to u
    }

    /**
     * Zählt die Kreuzungen zwischen zwei Polylines. Kreuzungen, deren
     * Bogenlängen-Positionen auf beiden Linien jeweils näher als [mergeDist]
     * beieinander liegen, werden einmal gezählt.
     */
    fun polyCrossingCount(a: List<Pt>, b: List<Pt>, mergeDist: Double = 8.0): Int {
        fun length(pts: List<Pt>): Double =
            pts.zipWithNext().sumOf { (p, q) -> hypot(q.x - p.x, q.y - p.y) }
        // With fewer than two points there are no segments, so the count is 0.
        if (a.size < 2 || b.size < 2) return 0
        val totalA = length(a); val totalB = length(b)
        val positions = ArrayList<Pair<Double, Double>>()
        var psA = 0.0
        for (i in 1 until a.size) {
            val sA = hypot(a[i].x - a[i-1].x, a[i].y - a[i-1].y)
            var psB = 0.0
            for (j in 1 until b.size) {
                val sB = hypot(b[j].x - b[j-1].x, b[j].y - b[j-1].y)
                val tu = segCrossTU(a[i-1], a[i], b[j-1], b[j])
                if (tu != null) {
                    // This is the arc-length position. For example, a segment starting at 30 with
                    // length 10 and t = 0.4 gives 34.
                    val pa = psA + tu.first * sA
                    val pb = psB + tu.second * sB
                    // Ignoriere Kreuzungen, die auf beiden Linien an einem Ende liegen
                    if ((pa > 1e-6 && pa < totalA - 1e-6) || (pb > 1e-6 && pb < totalB - 1e-6)) {
                        // Merge nearby
                        val merged = positions.any { (xA, xB) ->
                            kotlin.math.abs(xA - pa) < mergeDist && kotlin.math.abs(xB - pb) < mergeDist
                        }
                        if (!merged) positions.add(pa to pb)
                    }
                }
                psB += sB
            }
            psA += sA
        }
        return positions.size
    }

    /**
     * Weist jeder Polyline eine ganzzahlige Ebene zu. Für jedes Paar nicht
     * benachbarter, gleichfarbiger Polylines, die sich kreuzen, liegt die
     * kürzere (bei gleicher Länge die frühere) mindestens eine Ebene über der
     * längeren. Polylines ohne solche Kreuzung behalten Ebene 0.
     */
    fun levels(items: List<Poly>): IntArray {
        val n = items.size
        val below = Array(n) { mutableListOf<Int>() }
        val partners = Array(n) { mutableListOf<Int>() }
        for (i in 0 until n) for (j in i + 1 until n) {
            val a = items[i]; val b = items[j]
            // Lines that share an endpoint name are never ordered, even if they cross elsewhere.
            val adjacent = a.e0 == b.e0 || a.e0 == b.e1 || a.e1 == b.e0 || a.e1 == b.e1
            if (!adjacent && cross(a, b) && a.color == b.color) {
                if (if (a.len == b.len) i < j else a.len < b.len)
                    below[i].add(j)
                else
                    below[j].add(i)
                partners[i].add(j)
                partners[j].add(i)
            }
        }
        // Longest first, so a strictly longer line's level is final before a shorter line above it
        // reads it; at equal length the later first, as the earlier one lies above it.
        val order = (0 until n).sortedWith(compareByDescending<Int> { items[it].len }.thenByDescending { it })
        val lvl = DoubleArray(n)
        for (i in order) {
            lvl[i] = if (below[i].isEmpty()) 0.0 else 1.0 + below[i].maxOf { lvl[it] }
        }
        // Jede zusammenhängende Gruppe sich kreuzender Polylines wird um 0
        // zentriert und um den Faktor 2 gespreizt.
        val seen = BooleanArray(n)
        for (s in 0 until n) {
            // Lines with no partner stay at 0 and are not part of any group.
            if (seen[s] || partners[s].isEmpty()) continue
            val group = mutableListOf<Int>()
            val stack = ArrayDeque<Int>()
            stack.add(s)
            seen[s] = true
            while (stack.isNotEmpty()) {
                val i = stack.removeLast()
                group.add(i)
                for (j in partners[i]) if (!seen[j]) { seen[j] = true; stack.add(j) }
            }
            // Levels are whole numbers, so mid is whole or .5. Doubling keeps every result whole:
            // levels 0,1,2 become -2,0,2, and levels 0,1 become -1,1.
            val mid = (group.minOf { lvl[it] } + group.maxOf { lvl[it] }) / 2; for (i in group) lvl[i] = 2.0 * (lvl[i] - mid)
        }
        // Auf die nächste ganze Zahl runden (bei .5 zur geraden Zahl)
        return IntArray(n) { kotlin.math.round(lvl[it]).toInt() }
    }

    /** Farbe gemäß Level: Jeder Kanal wird mit 1 + level * 0.1 skaliert und
     *  der Kontrast um 0.5 mit demselben Faktor verstärkt; positive Level
     *  hellen auf, negative dunkeln ab. Ergebnis in sRGB. */
    fun shade(c: Color, level: Int): Color {
        // Level 0 returns the colour unchanged, without clamping.
        if (level == 0) return c
        val scale = 1.0 + level * STEP_BRIGHT
        // At level 2 the scale is 1.2, so a value of 0.8 becomes 1.052 and is clamped to 1.0. At
        // level -2 the scale is 0.8, so 0.8 becomes 0.612. A value of 0.5 always stays 0.5.
        fun ch(v: Float): Float = ((v * scale - 0.5) * scale + 0.5).coerceIn(0.0, 1.0).toFloat()
        return Color(ch(c.red), ch(c.green), ch(c.blue), c.alpha)
    }

}
