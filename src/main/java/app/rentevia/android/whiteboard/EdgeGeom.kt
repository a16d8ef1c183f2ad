package app.rentevia.android.whiteboard

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sqrt

/**
 * Edge route geometry: cubic paths and border anchors for the whiteboard's edges.
 * View-free, Rect-based math.
 */
object EdgeGeom {

    /** Length of the vertical stub in front of a top/bottom border (px). */
    const val vstub = 50.0

    /** Min clearance between the corridor and the couple row. */
    const val corridorGap = 26.0

    /** Knee offset per fan tier (px). */
    const val FAN_KNEE = 30.0

    /** Where a fan puts a child-edge: its rank among a union's fanned children, and how many fan. */
    data class FanSpread(val rank: Int, val count: Int)

    fun center(r: Rect): Pt = Pt(r.midX, r.midY)

    /** Where the center→toward ray exits a node's rect (axis-aligned). */
    fun borderCenter(r: Rect, toward: Pt): BorderPt {
        val hw = r.w / 2
        val hh = r.h / 2
        val c = center(r)
        val dx = toward.x - c.x
        val dy = toward.y - c.y
        /**
         * A zero-width rect gives infinity here, so it always exits left or right.
         */
        val sx = if (hw == 0.0) Double.POSITIVE_INFINITY else abs(dx) / hw
        val sy = if (hh != 0.0) abs(dy) / hh else Double.POSITIVE_INFINITY
        /**
         * Ties go to a horizontal side. A toward-point exactly at the center gives dx = 0 and sx =
         * sy = 0, so the ray exits L.
         */
        val side = if (sx >= sy) (if (dx > 0) Side.R else Side.L) else (if (dy > 0) Side.B else Side.T)
        return when (side) {
            Side.R -> BorderPt(Pt(c.x + hw, c.y), Side.R)
            Side.L -> BorderPt(Pt(c.x - hw, c.y), Side.L)
            Side.B -> BorderPt(Pt(c.x, c.y + hh), Side.B)
            Side.T -> BorderPt(Pt(c.x, c.y - hh), Side.T)
        }
    }

    /** Where a horizontal (left/right-attached) edge leaves `r`, by toward.x. */
    fun hBorder(r: Rect, toward: Pt): BorderPt {
        val c = center(r)
        val hw = r.w / 2
        return if (toward.x >= c.x) BorderPt(Pt(c.x + hw, c.y), Side.R) else BorderPt(Pt(c.x - hw, c.y), Side.L)
    }

    /** Where a vertical edge meets `r`'s bottom or top border, by whether the other end is below its center. */
    fun vBorder(r: Rect, otherY: Double): BorderPt {
        val c = center(r)
        val hh = r.h / 2
        return if (otherY >= c.y) BorderPt(Pt(c.x, c.y + hh), Side.B) else BorderPt(Pt(c.x, c.y - hh), Side.T)
    }

    /** Control-arm length: linear when the far end lies ahead of the border, sqrt-scaled when it lies behind. */
    fun coff(d: Double): Double = if (d >= 0) d * 0.5 else sqrt(-d) * 7.5

    /** Bezier control point straight off a border in its outward direction; (x2,y2) is the far endpoint. */
    fun ctrl(side: Side, x1: Double, y1: Double, x2: Double, y2: Double): Pt = when (side) {
        Side.R -> Pt(x1 + coff(x2 - x1), y1)
        Side.L -> Pt(x1 - coff(x1 - x2), y1)
        Side.B -> Pt(x1, y1 + coff(y2 - y1))
        Side.T -> Pt(x1, y1 - coff(y1 - y2))
    }

    /**
     * Route from a phantom card to a real card. A card side listed in `busy` ("L"/"R") is not
     * used; the edge then enters through the bottom or top, toward the phantom.
     */
    fun ghostCubic(phantom: Rect, card: Rect, busy: String = "", n: Int = 26): List<Pt> {
        val c = center(card)
        val natural = borderCenter(card, center(phantom)).side
        // && binds tighter than ||. busy is matched by substring, so "LR" blocks both sides.
        val side = if (natural == Side.L && busy.contains("L") || natural == Side.R && busy.contains("R")) {
            // A phantom level with the card's center counts as below and enters through B.
            if (center(phantom).y >= c.y) Side.B else Side.T
        } else {
            natural
        }
        val hw = card.w / 2
        val hh = card.h / 2
        val at = when (side) {
            Side.R -> BorderPt(Pt(c.x + hw, c.y), Side.R)
            Side.L -> BorderPt(Pt(c.x - hw, c.y), Side.L)
            Side.B -> BorderPt(Pt(c.x, c.y + hh), Side.B)
            Side.T -> BorderPt(Pt(c.x, c.y - hh), Side.T)
        }
        // The phantom end always keeps its natural side; busy only constrains the card.
        val from = borderCenter(phantom, c)
        return cubicPts(
            from.p,
            ctrl(from.side, from.p.x, from.p.y, at.p.x, at.p.y),
            ctrl(at.side, at.p.x, at.p.y, from.p.x, from.p.y),
            at.p,
            n,
        )
    }

    /** Cubic Bezier sampled to n + 1 polyline points. */
    fun cubicPts(a: Pt, c1: Pt, c2: Pt, b: Pt, n: Int = 26): List<Pt> {
        // n must be at least 1: with n = 0, t is 0/0 = NaN.
        val out = ArrayList<Pt>(n + 1)
        for (i in 0..n) {
            val t = i.toDouble() / n
            val mt = 1 - t
            // Bernstein form: t = 0 and t = 1 reproduce a and b exactly, so the polyline ends on
            // the given points.
            val x = mt * mt * mt * a.x + 3 * mt * mt * t * c1.x + 3 * mt * t * t * c2.x + t * t * t * b.x
            val y = mt * mt * mt * a.y + 3 * mt * mt * t * c1.y + 3 * mt * t * t * c2.y + t * t * t * b.y
            out.add(Pt(x, y))
        }
        return out
    }

    /**
     * The classic parent→child route (source bottom center to child top center) as a single S.
     * When it clips one of the obstacle cards, it is detoured around the side of the clipped
     * cards, trying the preferred side first with widening offsets.
     */
    fun classicChildPath(
        src: Rect,
        child: Rect,
        obstacles: List<Rect> = emptyList(),
        preferDir: Int = 0,
    ): List<Pt> {
        val sx = src.midX
        val sy = src.maxY
        val dx = child.midX
        val dy = child.minY
        val direct = sSeg(sx, sy, dx, dy)
        if (obstacles.isEmpty()) return direct
        val hit = near(obstacles, direct).filter { clipsCard(it, direct) }
        if (hit.isEmpty()) return direct
        val left = hit.minOf { it.minX }
        val right = hit.maxOf { it.maxX }
        val top = hit.minOf { it.minY }
        val bottom = hit.maxOf { it.maxY }
        val my = (top + bottom) / 2
        // Any nonzero preferDir other than -1 means right first. With no preference, a midpoint
        // level with the obstacles' center goes left first.
        val first = if (preferDir != 0) preferDir else if ((sx + dx) / 2 <= (left + right) / 2) -1 else 1
        for (side in (if (first == -1) listOf(-1, 1) else listOf(1, -1))) {
            // Offsets 30, 52, …, 338: 15 lanes per side, 30 tries in all before giving up.
            for (c in 30..340 step 22) {
                val lane = if (side < 0) left - c else right + c
                // drop(1) removes the joint point, which both halves contain.
                val detour = sSeg(sx, sy, lane, my) + sSeg(lane, my, dx, dy).drop(1)
                if (near(obstacles, detour).none { clipsCard(it, detour) }) return detour
            }
        }
        // Nothing cleared, so the clipping direct route is returned rather than nothing.
        return direct
    }

    /** Vertical-tangent S from (x0,y0) down to (x1,y1), sampled densely enough for its length. */
    private fun sSeg(x0: Double, y0: Double, x1: Double, y1: Double): List<Pt> {
        val dy = y1 - y0
        // At least 40px, so even a flat or short span leaves and enters vertically. For dy = 200
        // the arms are 100.
        val off = max(40.0, abs(dy) * 0.5)
        // One sample per ~14px of Manhattan span, clamped to 28..240. For example, 700px gives 50.
        val n = max(28, min(240, Math.round((abs(x1 - x0) + abs(dy)) / 14.0).toInt()))
        return cubicPts(Pt(x0, y0), Pt(x0, y0 + off), Pt(x1, y1 - off), Pt(x1, y1), n)
    }

    /** Does the polyline enter or cross `r` shrunk by a 2px margin? */
    private fun clipsCard(r: Rect, pts: List<Pt>): Boolean {
        val m = 2.0
        val l = r.minX + m; val t = r.minY + m; val rt = r.maxX - m; val b = r.maxY - m
        // Strict comparisons plus the 2px inset let a route graze a card edge without counting as
        // a clip.
        fun inside(p: Pt) = p.x > l && p.x < rt && p.y > t && p.y < b
        val cs = listOf(Pt(l, t), Pt(rt, t), Pt(rt, b), Pt(l, b))
        for (i in 1 until pts.size) {
            val a = pts[i - 1]; val c = pts[i]
            if (inside(a) || inside(c)) return true
            // Border crossings catch segments that pass through the card with no sample point
            // inside.
            for (e in 0..3) if (segCrossesSeg(a, c, cs[e], cs[(e + 1) % 4])) return true
        }
        return false
    }

    /** Half-open segment intersection test; parallel segments never cross. */
    private fun segCrossesSeg(a: Pt, b: Pt, c: Pt, d: Pt): Boolean {
        val d1x = b.x - a.x
        val d1y = b.y - a.y
        val d2x = d.x - c.x
        val d2y = d.y - c.y
        val den = d1x * d2y - d1y * d2x
        // Collinear overlapping segments also report no crossing.
        if (abs(den) < 1e-9) return false
        val u = ((c.x - a.x) * d2y - (c.y - a.y) * d2x) / den
        val v = ((c.x - a.x) * d1y - (c.y - a.y) * d1x) / den
        // u runs along a→b, v along c→d. The excluded end at 1 means a crossing at a shared
        // polyline vertex is counted once, not twice.
        return u >= 0 && u < 1 && v >= 0 && v < 1
    }

    /**
     * Sideways bulge for a mostly horizontal run: zero unless |dx| exceeds 1.5·|dy|, then
     * growing with the horizontal excess, signed by dx.
     */
    fun lean(dx: Double, dy: Double): Double {
        val ax = abs(dx)
        val ay = abs(dy)
        if (ax <= ay * 1.5) return 0.0
        // The factor never exceeds 1, so this equals 0.30·(|dx| − 1.5|dy|). For dx = 300, dy = 100
        // that is 0.30·150 = 45.
        return sign(dx) * 0.30 * ax * minOf(1.0, (ax - ay * 1.5) / ax)
    }

    /** A fan's tier clamped to its real children. */
    fun fanTier(fan: FanSpread?): Int =
        if (fan == null || fan.count <= 1) 0 else min(fan.count - 1, maxOf(0, fan.rank))

    /**
     * Depth-progressive flow-in: no fan → 0.5, otherwise from 0.85 for the first tier down to
     * 0.15 for the last.
     */
    fun fanDepth(fan: FanSpread?): Double {
        if (fan == null || fan.count <= 1) return 0.5
        // With count = 3, tiers 0, 1 and 2 give 0.85, 0.5 and 0.15. The count ≤ 1 return above
        // avoids dividing by zero.
        return 0.85 - (fanTier(fan).toDouble() / (fan.count - 1)) * 0.7
    }

    /** Enters a top/bottom border with a vertical stub of [vstub] + extraKnee. */
    fun vStubEntry(from: Pt, b: BorderPt, n: Int, extraKnee: Double = 0.0, leanOn: Boolean = true): List<Pt> {
        // Any side other than B is treated as T, so b must lie on a top or bottom border.
        val dir = if (b.side == Side.B) 1.0 else -1.0
        // For a bottom border at y = 500 with extraKnee 60, the knee is at y = 610.
        val ky = b.p.y + dir * (vstub + extraKnee)
        val ln = if (leanOn) lean(b.p.x - from.x, ky - from.y) else 0.0
        // The second control sits straight out from the border point, so the last stretch is
        // vertical. Lean is added at the start and subtracted at the end, making an S.
        return cubicPts(from, Pt(from.x + ln, (from.y + ky) / 2), Pt(b.p.x - ln, ky), b.p, n)
    }

    /** Free side rule of a child's left/right attach: preferred side → other side (unless beside) → none. */
    private fun freeSide(childBusy: String, towards: Side, otherSide: Side, beside: Boolean): Side? =
        when {
            !childBusy.contains(sideChar(towards)) -> towards
            !beside && !childBusy.contains(sideChar(otherSide)) -> otherSide
            else -> null
        }

    /** Drops the leading points inside the union's circle and starts the polyline where it leaves it. */
    fun clipToCircle(pts: List<Pt>, u: Rect): List<Pt> {
        val cx = u.midX
        val cy = u.midY
        val r = minOf(u.w, u.h) / 2
        fun inside(p: Pt) = hypot(p.x - cx, p.y - cy) < r
        var i = 0
        while (i < pts.size && inside(pts[i])) i++
        if (i == 0 || i >= pts.size) return pts
        val p0 = pts[i - 1]
        val p1 = pts[i]
        val dxx = p1.x - p0.x
        val dyy = p1.y - p0.y
        val fx = p0.x - cx
        val fy = p0.y - cy
        val bq = 2 * (dxx * fx + dyy * fy)
        // This solves |p0 + s·d − center| = r for s. The + root is the exit, because p0 is inside
        // and p1 outside.
        val disc = bq * bq - 4 * (dxx * dxx + dyy * dyy) * (fx * fx + fy * fy - r * r)
        var s = 0.0
        if (dxx * dxx + dyy * dyy > 0) {
            // Clamped at 0 so rounding cannot make sqrt return NaN.
            s = max(0.0, disc)
            s = (-bq + sqrt(s)) / (2 * (dxx * dxx + dyy * dyy))
        }
        s = min(1.0, max(0.0, s))
        // A zero-length step leaves s = 0, so the cut falls on p0.
        val cut = Pt(p0.x + dxx * s, p0.y + dyy * s)
        // The cut replaces pts[i-1]: size − i + 1 points.
        return listOf(cut) + pts.subList(i, pts.size)
    }

    /** Does any segment of the polyline, after the first, cross any of the given segments? */
    fun crossesAny(pts: List<Pt>, segs: List<kotlin.Pair<Pt, Pt>>): Boolean {
        // The first segment (i=1) starts at the union itself and is not tested.
        for (i in 2 until pts.size) for (s in segs) if (segCrossesSeg(pts[i - 1], pts[i], s.first, s.second)) return true
        return false
    }

    /** True when the route crosses the union's center line again close to the union horizontally. */
    private fun uturn(fy: Double, sx: Double, ch: Rect, pts: List<Pt>): Boolean {
        for (i in 2 until pts.size) {
            // Exactly touching fy is not a crossing. "Close" means within one child width of the
            // union's x.
            if ((pts[i - 1].y - fy) * (pts[i].y - fy) < 0 && abs(pts[i].x - sx) < ch.w) return true
        }
        return false
    }

    /** Number of nearby obstacles that contain at least one point of the polyline (2px margin). */
    fun cutCount(pts: List<Pt>, obstacles: List<Rect>): Int {
        var n = 0
        for (o in near(obstacles, pts)) {
            for (p in pts) {
                val cx = o.minX + 2.0
                val cy = o.minY + 2.0
                val cr = o.maxX - 2.0
                val cb = o.maxY - 2.0
                if (p.x > cx && p.x < cr && p.y > cy && p.y < cb) {
                    // Counts obstacles, not points: the break stops after the first point inside.
                    // Only sample points are tested here, not segments.
                    n++
                    break
                }
            }
        }
        return n
    }

    /** Obstacles overlapping the polyline's bounding box. */
    fun near(obstacles: List<Rect>, pts: List<Pt>): List<Rect> {
        if (pts.isEmpty()) return emptyList()
        var x1 = pts[0].x
        var y1 = pts[0].y
        var x2 = pts[0].x
        var y2 = pts[0].y
        for (p in pts) {
            x1 = min(x1, p.x); y1 = min(y1, p.y); x2 = maxOf(x2, p.x); y2 = maxOf(y2, p.y)
        }
        // Comparisons are inclusive, so an obstacle touching the box counts.
        return obstacles.filter { o -> o.minX <= x2 && o.maxX >= x1 && o.minY <= y2 && o.maxY >= y1 }
    }

    /**
     * Union→child route. The natural route wins when it scores 0; otherwise alternative
     * variants (corridor below/above, vertical entry, opposite exit side) are scored and the
     * lowest kept. Score = cards cut + 1000 if it crosses a marriage line or turns back
     * across the union's center line. As a last resort the same route without lean, then
     * without fan, is taken when it scores better.
     */
    fun unionChildPath(
        u: Rect,
        child: Rect,
        spouses: List<Rect>,
        n: Int = 26,
        childBusy: String = "",
        forceSide: Boolean = false,
        obstacles: List<Rect> = emptyList(),
        preferDir: Int = 0,
        fan: FanSpread? = null,
        leanOn: Boolean = true,
    ): List<Pt> {
        // A child level with the union counts as below.
        val below = child.midY >= u.midY
        val segs = spouses.map { marriageSeg(it, u) }
        val (sx, fy) = u.midX to u.midY
        fun route(bl: Boolean, vg: Boolean, ca: Boolean?): List<Pt> =
            clipToCircle(unionChildRoute(u, child, spouses, n, childBusy, forceSide, obstacles, preferDir, bl, vg, ca, fan, leanOn), u)
        fun score(pts: List<Pt>): Int =
            cutCount(pts, obstacles) + (if (crossesAny(pts, segs) || uturn(fy, sx, child, pts)) 1000 else 0)
        var best = route(below, false, null)
        var bestScore = score(best)
        // The natural route uses corridorBelow = null, letting the child's height choose the
        // corridor.
        if (bestScore == 0) return best
        // Candidates: (exit below, vertical entry, corridor below).
        for ((bl, vg, ca) in listOf(
            Triple(below, false, true),
            Triple(below, false, false),
            Triple(below, true, null),
            Triple(!below, false, null),
            Triple(!below, true, null),
        )) {
            val r = route(bl, vg, ca)
            val s = score(r)
            // Strict <: on equal scores the earlier candidate is kept, so list order sets
            // priority.
            if (s < bestScore) { best = r; bestScore = s }
            if (bestScore == 0) break
        }
        // Still crossing: take the leanless route if it scores strictly better.
        if (bestScore > 0 && leanOn) {
            // Recursion is bounded: leanOn only goes true→false and fan only non-null→null, so
            // this is at most a few levels deep.
            val r = unionChildPath(u, child, spouses, n, childBusy, forceSide, obstacles, preferDir, fan, leanOn = false)
            if (score(r) < bestScore) return r
        }
        // Still crossing: take the unfanned route if it scores strictly better.
        if (bestScore > 0 && fan != null) {
            val r = unionChildPath(u, child, spouses, n, childBusy, forceSide, obstacles, preferDir, null, leanOn)
            if (score(r) < bestScore) return r
        }
        return best
    }

    private fun unionChildRoute(
        u: Rect, child: Rect, spouses: List<Rect>, n: Int, childBusy: String, forceSide: Boolean, obstacles: List<Rect>, preferDir: Int,
        below: Boolean, vEntry: Boolean = false, corridorBelow: Boolean? = null, fan: FanSpread? = null, leanOn: Boolean = true
    ): List<Pt> {
        val (ux, fy) = u.midX to u.midY
        val (dx, dy) = child.midX to child.midY
        val hh = child.h / 2
        val pt = Pt(ux, fy)
        val minX = minOf(ux, dx)
        val maxX = maxOf(ux, dx)
        // Spouse cards strictly overlapping the x-span between union and child.
        val spousesBetween = spouses.filter { it.minX < maxX && it.maxX > minX }
        var ch = borderCenter(child, Pt(ux, fy))
        // A child left of or level with the union faces it with its R side.
        val posX = ux - dx >= 0
        val frontSide = if (posX) Side.R else Side.L
        val openEnd = if (frontSide == Side.R) Side.L else Side.R
        // The child sits more beside than above/below the union (vertical offset weighted by 0.8).
        val beside = abs(ux - dx) / (child.w / 2) > abs(fy - dy) / hh * 0.8
        val prefer = freeSide(childBusy, frontSide, openEnd, beside)
        // The if-expression runs to the end of the line: transfer = !vEntry && prefer != null &&
        // (forceSide || (T/B natural side && beside)).
        val transfer = !vEntry && prefer != null && if (forceSide) true else (ch.side == Side.T || ch.side == Side.B) && beside
        // A busy natural left or right side that is not transferred falls back to a top or bottom
        // entry.
        val vertLeg = vEntry || (!transfer && (ch.side == Side.L || ch.side == Side.R) && childBusy.contains(sideChar(ch.side)))
        if (transfer && prefer != null) {
            val p = if (prefer == Side.R) Pt(child.maxX, dy) else Pt(child.minX, dy)
            ch = BorderPt(p, prefer)
        } else if (vertLeg) {
            ch = vBorder(child, fy)
        }
        val outSide = if (below) Side.B else Side.T
        val tier = fanTier(fan)
        val route = if (vertLeg) {
            vStubEntry(pt, ch, n, extraKnee = tier * FAN_KNEE, leanOn = leanOn)
        } else if ((ch.side != Side.T && ch.side != Side.B) || fan == null || fan.count <= 1) {
            cubicPts(pt, ctrl(outSide, pt.x, pt.y, ch.p.x, ch.p.y), ctrl(ch.side, ch.p.x, ch.p.y, pt.x, pt.y), ch.p, n)
        } else {
            unionChildRouteFanned(fan, ch, pt, n, leanOn)
        }
        // detour only acts on T/B entries.
        if (!unionChildRouteCutsBetween(spousesBetween, route)) return detour(route, pt, outSide, ch, minX, maxX, obstacles, n, preferDir)
        // The route cuts a spouse card between union and child: go through a corridor below or above the spouses.
        val chOnRight = dx >= ux
        val entryX = if (chOnRight) child.midX - child.w / 2 else child.midX + child.w / 2
        val entrySide = if (chOnRight) Side.L else Side.R
        val off = childBusy.contains(sideChar(entrySide))
        // spousesBetween is non-empty here, because the cut test above is false for no cards, so minOf
        // cannot throw.
        val minY = spousesBetween.minOf { it.minY }
        val maxY = spousesBetween.maxOf { it.maxY }
        val corridorDown = corridorBelow ?: (dy >= minY)
        // For |dx−ux| = 500, sag = 26 + 60 = 86. The 100 cap applies from about 834px.
        val sag = corridorGap + minOf(100.0, abs(dx - ux) * 0.12)
        if (corridorDown) {
            // Example: maxY 300, child top 500, sag 86. Room is 500 − 50 − 26 − 300 = 124, so yBot
            // = 386 and stubY = 412. The gap never drops below corridorGap.
            val yBot = maxY + maxOf(corridorGap, minOf(sag, dy - hh - vstub - corridorGap - maxY))
            val stubY = yBot + corridorGap
            return unionChildRouteCorridor(child, off, dy, hh, tier, fan, dx, ux, n, entryX, chOnRight, leanOn, spousesBetween, yBot, fy, stubY)
        }
        val yTop = minY - maxOf(corridorGap, minOf(sag, minY - (dy + hh + vstub + corridorGap)))
        val stubY = yTop - corridorGap
        return unionChildRouteCorridor(child, off, dy, hh, tier, fan, dx, ux, n, entryX, chOnRight, leanOn, spousesBetween, yTop, fy, stubY)
    }

    private fun unionChildRouteFanned(fan: FanSpread, ch: BorderPt, pt: Pt, n: Int, leanOn: Boolean = true): List<Pt> {
        val f1 = fanDepth(fan)
        val dy = ch.p.y - pt.y
        val off = unionChildRouteLn(leanOn, ch.p.x - pt.x, dy)
        // Both controls share height pt.y + f1·dy, so the sideways run happens there. For dy = 200
        // and f1 = 0.85 that is 170px down.
        return cubicPts(pt, Pt(pt.x + off, pt.y + f1 * dy), Pt(ch.p.x - off, ch.p.y - (1 - f1) * dy), ch.p, n)
    }

    /** Does any point of the polyline lie inside one of the cards (2px margin)? */
    private fun unionChildRouteCutsBetween(spousesBetween: List<Rect>, pts: List<Pt>): Boolean {
        return spousesBetween.any { s ->
            pts.any { pp ->
                pp.x > s.minX + 2 && pp.x < s.maxX - 2 &&
                    pp.y > s.minY + 2 && pp.y < s.maxY - 2
            }
        }
    }

    private fun unionChildRouteCorridor(
        child: Rect, off: Boolean, dy: Double, hh: Double, fanTier: Int, fan: FanSpread?,
        dx: Double, ux: Double, n: Int, entryX: Double, chOnRight: Boolean, leanOn: Boolean,
        spousesBetween: List<Rect>, corridorY: Double, fy: Double, stubY: Double
    ): List<Pt> {
        val outside = corridorY > child.maxY || corridorY < child.minY
        if (!off && !outside) {
            // Corridor at the child's height and its facing side free: enter that side horizontally.
            val exitX = entryX + (if (chOnRight) -1.0 else 1.0) * minOf(80.0, abs(entryX - ux) * 0.45)
            return cubicPts(Pt(ux, fy), Pt(ux, stubY), Pt(exitX, corridorY), Pt(entryX, dy), n)
        }
        // Otherwise enter the child's top or bottom border, pushing the stub further out
        // until the route no longer cuts a spouse card.
        val downward = corridorY >= dy
        val edgeY = if (downward) dy + hh else dy - hh
        val knee = fanTier * FAN_KNEE + vstub
        // Keeps the second control at least a knee beyond the border, so the final approach is
        // vertical. For tier 1 the knee is 80.
        val lowY = if (downward) max(corridorY, knee + edgeY) else min(corridorY, edgeY - knee)
        val dir = if (corridorY >= fy) 1.0 else -1.0
        var pts: List<Pt> = emptyList()
        var c = 0.0
        // Tries c = 0, 50, …, 600. If none clears, the c = 600 route is returned.
        while (c <= 600.0) {
            // Lower ranks are pushed further out. For count 3, rank 0 gets 60 and rank 2 gets 0.
            val lift = if (fan != null && fan.count > 1) (fan.count - 1 - fanTier) * FAN_KNEE else 0.0
            var stub = (c + lift) * dir + stubY
            if (dir > 0) {
                // Stops the stub passing the entry border when it moves toward that border.
                if (!downward) stub = min(stub, edgeY)
            } else if (downward) {
                stub = maxOf(stub, edgeY)
            }
            val off2 = unionChildRouteLn(leanOn, dx - ux, edgeY - fy)
            pts = cubicPts(Pt(ux, fy), Pt(ux + off2, stub), Pt(dx - off2, lowY), Pt(dx, edgeY), n)
            if (!unionChildRouteCutsBetween(spousesBetween, pts)) return pts
            c += 50.0
        }
        return pts
    }

    private fun unionChildRouteLn(leanOn: Boolean, dx: Double, dy: Double): Double =
        if (leanOn) lean(dx, dy) else 0.0

    /**
     * For a top/bottom entry that clips obstacles between xLo and xHi: bend the route out to a
     * lane beside the clipped cards, preferred side first with widening offsets, then the other
     * side. Returns the direct route when nothing clears.
     */
    private fun detour(direct: List<Pt>, aU: Pt, aPos: Side, b: BorderPt, xLo: Double, xHi: Double, obstacles: List<Rect>, n: Int, preferDir: Int): List<Pt> {
        // && binds tighter than ||: a non-T/B entry or no obstacles returns direct.
        if (b.side != Side.T && b.side != Side.B || obstacles.isEmpty()) return direct
        val ring = obstacles.filter { it.minX < xHi && it.maxX > xLo }
        val blockers = near(ring, direct).filter { o -> detourClipsRect(o, direct) }
        if (blockers.isEmpty()) return direct
        val leftR = blockers.minOf { it.minX }
        val rightR = blockers.maxOf { it.maxX }
        // Blockers come from the x-span only, but a candidate must clear every nearby obstacle.
        fun sound(pts: List<Pt>): Boolean = near(obstacles, pts).none { detourClipsRect(it, pts) }
        val first = when {
            preferDir != 0 -> preferDir
            aU.x <= (leftR + rightR) / 2 -> -1
            else -> 1
        }
        for (side in (if (first == -1) listOf(-1, 1) else listOf(1, -1))) {
            // Offsets 24, 46, …, 332 per side.
            for (c in 24..340 step 22) {
                val lane = if (side < 0) leftR - c else rightR + c
                // Controls keep the direct route's heights; only their x moves to the lane.
                val myA = ctrl(aPos, aU.x, aU.y, b.p.x, b.p.y).y
                val myB = ctrl(b.side, b.p.x, b.p.y, aU.x, aU.y).y
                val pts = cubicPts(aU, Pt(lane, myA), Pt(lane, myB), b.p, n)
                if (sound(pts)) return pts
            }
        }
        return direct
    }

    private fun detourClipsRect(r: Rect, pts: List<Pt>): Boolean =
        pts.any { p -> p.x > r.minX + 2 && p.x < r.maxX - 2 && p.y > r.minY + 2 && p.y < r.maxY - 2 }

    /**
     * Do two edge polylines run anti-parallel through the same span? Their end-to-end
     * directions must be strongly opposed, and at least half the points of the shorter one
     * must lie within 26px of the other.
     */
    fun edgesAreCounter(p: List<Pt>, q: List<Pt>): Boolean {
        if (p.size < 2 || q.size < 2) return false
        fun tangent(r: List<Pt>): Pt {
            val dx = r.last().x - r[0].x; val dy = r.last().y - r[0].y
            // The floor of 1 avoids dividing by zero for a closed polyline. That yields a
            // near-zero tangent, which fails the -0.85 test.
            val len = maxOf(hypot(dx, dy), 1.0)
            return Pt(dx / len, dy / len)
        }
        val tp = tangent(p); val tq = tangent(q)
        // Directions must be within about 32° of exactly opposite.
        if (tp.x * tq.x + tp.y * tq.y > -0.85) return false
        val shorter = listOf(p, q).minBy { pts ->
            var len = 0.0
            for (i in 1 until pts.size) len += hypot(pts[i].x - pts[i - 1].x, pts[i].y - pts[i - 1].y)
            len
        }
        val longer = if (shorter === p) q else p
        var both = 0
        for (pt in shorter) if (longer.any { o -> hypot(pt.x - o.x, pt.y - o.y) <= 26 }) both++
        return both * 2 >= shorter.size
    }

    /** A marriage edge's draw points: the line at the union's center height between the facing card edges. */
    fun marriageSeg(spouse: Rect, union: Rect): kotlin.Pair<Pt, Pt> {
        val y = union.midY
        // A spouse whose midX equals the union's is treated as right of it.
        val a = Pt(if (spouse.midX < union.midX) spouse.maxX else spouse.minX, y)
        val b = Pt(if (spouse.midX < union.midX) union.minX else union.maxX, y)
        return a to b
    }

    fun sideChar(s: Side): String = when (s) { Side.R -> "R"; Side.L -> "L"; Side.B -> "B"; Side.T -> "T" }
}
