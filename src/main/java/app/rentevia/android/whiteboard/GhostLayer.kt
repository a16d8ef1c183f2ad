package app.rentevia.android.whiteboard

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlin.math.hypot

val GHOST_GREY = Color(0xFF9AA0A6)

// Strict intersection test of segments ab and cd (touching or collinear counts as no crossing).
internal fun segInt(a: Pt, b: Pt, c: Pt, d: Pt): Boolean {
    // d1 and d2 give which side of line ab c and d lie on; d3 and d4 do the same for a and b
    // against cd.
    val d1 = (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)
    val d2 = (b.x - a.x) * (d.y - a.y) - (b.y - a.y) * (d.x - a.x)
    val d3 = (d.x - c.x) * (a.y - c.y) - (d.y - c.y) * (a.x - c.x)
    val d4 = (d.x - c.x) * (b.y - c.y) - (d.y - c.y) * (b.x - c.x)
    return d1 * d2 < 0.0 && d3 * d4 < 0.0
}

// True if segment ab has an endpoint inside r or crosses one of its edges.
private fun segCrossesRect(a: Pt, b: Pt, r: Rect): Boolean {
    // Cheap rejection when the segment's bounding box misses r.
    if (maxOf(a.x, b.x) < r.minX || minOf(a.x, b.x) > r.maxX ||
        maxOf(a.y, b.y) < r.minY || minOf(a.y, b.y) > r.maxY
    ) return false
    val inside = { p: Pt -> p.x >= r.minX && p.x <= r.maxX && p.y >= r.minY && p.y <= r.maxY }
    // A segment lying wholly inside r crosses no edge, so endpoints are tested first.
    if (inside(a) || inside(b)) return true
    val tl = Pt(r.minX, r.minY)
    val tr = Pt(r.maxX, r.minY)
    val br = Pt(r.maxX, r.maxY)
    val bl = Pt(r.minX, r.maxY)
    return segInt(a, b, tl, tr) || segInt(a, b, tr, br) || segInt(a, b, br, bl) || segInt(a, b, bl, tl)
}

// Bounding box of the points, grown by pad on every side.
internal fun box(pts: List<Pt>, pad: Double = 0.0): Rect {
    // pts must be non-empty; pts[0] throws on an empty list.
    var minX = pts[0].x
    var minY = pts[0].y
    var maxX = pts[0].x
    var maxY = pts[0].y
    for (p in pts) {
        minX = minOf(minX, p.x)
        minY = minOf(minY, p.y)
        maxX = maxOf(maxX, p.x)
        maxY = maxOf(maxY, p.y)
    }
    // Points (0,0) and (10,4) with pad 2 give Rect(-2, -2, 14, 8).
    return Rect(minX - pad, minY - pad, maxX - minX + 2 * pad, maxY - minY + 2 * pad)
}

// True if the polyline passes through any card other than own (matched by its top-left corner).
internal fun crossesCards(pts: List<Pt>, rects: List<Rect>, own: Rect): Boolean {
    // Fewer than two points form no segment, and this also keeps box off an empty list.
    if (pts.size < 2) return false
    val bb = box(pts)
    // Only cards overlapping the polyline's bounding box are tested per segment.
    val near = rects.filter {
        it.minX <= bb.maxX && it.maxX >= bb.minX && it.minY <= bb.maxY && it.maxY >= bb.minY
    }
    for (i in 1 until pts.size) {
        for (r in near) {
            if (r.minX == own.minX && r.minY == own.minY) continue
            if (segCrossesRect(pts[i - 1], pts[i], r)) return true
        }
    }
    return false
}

// Draws each ghost arrow as a tapered path with a grey gradient fading out from the child point towards the parent.
@Composable
fun GhostCanvas(
    ghosts: List<GhostArrow>,
    scale: Float,
    density: Float,
    modifier: Modifier = Modifier,
) {
    // The floor keeps the taper divisor density / safeScale finite and positive.
    val safeScale = scale.coerceAtLeast(0.05f)
    Canvas(modifier) {
        for (g in ghosts) {
            val dx = g.parentPt.x - g.childPt.x
            val dy = g.parentPt.y - g.childPt.y
            // The floor of 1 avoids dividing by zero when child and parent coincide.
            val d = hypot(dx, dy).coerceAtLeast(1.0)
            // The fade spans at most 230 units, so a parent 100 units away ends the fade exactly
            // at the parent.
            val tailLen = minOf(230.0, d)
            val tailX = g.childPt.x + (dx / d) * tailLen
            val tailY = g.childPt.y + (dy / d) * tailLen
            val brush = Brush.linearGradient(
                0f to GHOST_GREY.copy(alpha = 0.6f),
                1f to GHOST_GREY.copy(alpha = 0f),
                start = Offset((g.childPt.x * density).toFloat(), (g.childPt.y * density).toFloat()),
                end = Offset((tailX * density).toFloat(), (tailY * density).toFloat()),
            )
            val scaled = g.pts.map { Offset((it.x * density).toFloat(), (it.y * density).toFloat()) }
            drawPath(EdgeRender.taperedArrow(scaled, density / safeScale), brush)
        }
    }
}
