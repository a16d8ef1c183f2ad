/*
 * Computes ghost arrows for people who never appear as a child in a filiation. Cards are laid out
 * as rectangles shifted by (ox, oy). For each such person, a ghost card slot is searched in rings
 * of growing distance around the direction pointing away from that person's union centres. Each
 * candidate is ranked by whether its EdgeGeom.ghostCubic curve crosses union or filiation segments
 * and whether it overlaps ghosts already placed in this call. Chosen slots accumulate in
 * committedGhostRects, so results depend on the id order of processing.
 */
package app.rentevia.android.whiteboard

import app.rentevia.android.core.Tree
import app.rentevia.android.designkit.TreeStyle.cardH
import app.rentevia.android.designkit.TreeStyle.cardW

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Calcul pur des flèches-fantômes : pour chaque personne sans filiation, recherche angulaire
 * d'un emplacement libre pour une carte-fantôme, puis tracé de la flèche vers la carte.
 * Les coordonnées sont celles des personnes diminuées de (ox, oy).
 */
object Ghosts {
    /** Calcule les flèches-fantômes des personnes sans filiation. */
    fun compute(tree: Tree, ox: Double, oy: Double): List<GhostArrow> {
        val rects = HashMap<String, Rect>()
        // A missing posX or posY counts as 0.0 before the origin is subtracted.
        for (p in tree.persons) rects[p.id] = Rect(
            (p.posX ?: 0.0) - ox, (p.posY ?: 0.0) - oy, cardW, cardH)

        val unionCenters = HashMap<String, Pt>()
        for (u in tree.unions) {
            // A union with a partner lacking a card gets no centre, and later loops skip it.
            val a = rects[u.partnerAId] ?: continue
            val b = rects[u.partnerBId] ?: continue
            // Midpoint of both partners' card centres, e.g. centres (100,50) and (300,50) give
            // (200,50).
            unionCenters[u.id] = Pt((a.midX + b.midX) / 2, (a.midY + b.midY) / 2)
        }
        // Any filiation marks its child as having parents, even one whose unionId is null.
        val hasParents = tree.filiations.map { it.childId }.toHashSet()

        // Somme des centres d'union de chaque partenaire et nombre d'unions.
        val neighborSum = HashMap<String, Pt>()
        val neighborCount = HashMap<String, Int>()
        fun addNb(id: String, c: Pt) {
            val prev = neighborSum[id]
            neighborSum[id] = if (prev != null) Pt(prev.x + c.x, prev.y + c.y) else c
            neighborCount[id] = (neighborCount[id] ?: 0) + 1
        }
        for (u in tree.unions) {
            val c = unionCenters[u.id] ?: continue
            addNb(u.partnerAId, c); addNb(u.partnerBId, c)
        }
        // The s and t fields hold the ids at each end (person or union), letting crossesEdges
        // ignore segments that touch the person.
        class Seg(val a: Pt, val b: Pt, val s: String, val t: String)
        val allSegments = ArrayList<Seg>()
        val allRects = ArrayList<Rect>()
        for (p in tree.persons) rects[p.id]?.let { allRects.add(it) }

        fun centerOf(id: String): Pt? =
            rects[id]?.let { Pt(it.midX, it.midY) }

        for (u in tree.unions) {
            val c = unionCenters[u.id] ?: continue
            centerOf(u.partnerAId)?.let { allSegments.add(Seg(it, c, u.partnerAId, u.id)) }
            centerOf(u.partnerBId)?.let { allSegments.add(Seg(it, c, u.partnerBId, u.id)) }
        }
        for (f in tree.filiations) {
            val cc = centerOf(f.childId) ?: continue
            val unionId = f.unionId ?: continue
            // Filiation segment from the union centre to the child; filiations without unionId or
            // with an unknown union add none.
            unionCenters[unionId]?.let { allSegments.add(Seg(it, cc, unionId, f.childId)) }
        }

        // Côtés ("L", "R") de la carte déjà occupés par des unions.
        fun busyOf(id: String): String {
            val r = rects[id] ?: return ""
            val cx = r.midX
            var s = ""
            for (u in tree.unions) {
                if (u.partnerAId != id && u.partnerBId != id) continue
                val c = unionCenters[u.id] ?: continue
                // A union centre exactly level with the card centre counts as "R"; the result is
                // "", "L", "R", "LR" or "RL".
                val side = if (c.x >= cx) "R" else "L"
                if (!s.contains(side)) s += side
            }
            return s
        }

        // Overlap test on rectangles grown by margin, using strict inequalities, so a gap of
        // exactly margin is not a hit.
        fun hit(r: Rect, list: List<Rect>, margin: Double): Boolean = list.any { o ->
            r.minX < o.maxX + margin && r.maxX > o.minX - margin &&
                r.minY < o.maxY + margin && r.maxY > o.minY - margin
        }

        // Le tracé croise-t-il un segment d'union ou de filiation ne touchant pas la personne ?
        fun crossesEdges(path: List<Pt>, childId: String): Boolean {
            if (path.size < 2) return false
            // Only segments whose bounding box meets the path's box (padded by 1.0) are tested
            // pairwise.
            val bounds = box(path, 1.0)
            val nearby = allSegments.filter { s ->
                min(s.a.x, s.b.x) <= bounds.maxX && max(s.a.x, s.b.x) >= bounds.minX &&
                    min(s.a.y, s.b.y) <= bounds.maxY && max(s.a.y, s.b.y) >= bounds.minY
            }
            for (i in 1 until path.size) {
                for (s in nearby) {
                    if (s.s == childId || s.t == childId) continue
                    if (segInt(path[i - 1], path[i], s.a, s.b)) return true
                }
            }
            return false
        }

        // Cartes-fantômes déjà placées dans ce lot, évitées par les suivantes.
        val committedGhostRects = ArrayList<Rect>()
        val out = ArrayList<GhostArrow>()
        for (p in tree.persons.filter { it.id !in hasParents }.sortedBy { it.id }) {
            val card = rects[p.id] ?: continue
            val cx = card.midX; val cy = card.midY
            // Default direction (0, -1) is used when the person has no union with a centre.
            var awayX = 0.0; var awayY = -1.0
            val nbCount = neighborCount[p.id]
            val nbSum = neighborSum[p.id]
            if (nbCount != null && nbCount > 0 && nbSum != null) {
                // Vector from the mean union centre to the card, e.g. card (0,0), one union at
                // (100,0) gives (-100,0), normalised to (-1,0), so baseAngle is π.
                val ax = cx - nbSum.x / nbCount
                val ay = cy - nbSum.y / nbCount
                // The floor of 1.0 avoids dividing by zero when the mean coincides with the card
                // centre.
                val len = max(hypot(ax, ay), 1.0)
                awayX = ax / len; awayY = ay / len
            }
            val baseAngle = atan2(awayY, awayX)
            val busy = busyOf(p.id)
            val minSpouse = 560.0

            var pickedBlind: Rect? = null; var pickedBlindPts: List<Pt>? = null
            var pickedNearSpouse: Rect? = null; var pickedNearSpousePts: List<Pt>? = null
            var pickedNearFiliation: Rect? = null; var pickedNearFiliationPts: List<Pt>? = null
            var pickedFiliation: Rect? = null; var pickedFiliationPts: List<Pt>? = null
            var fallback: Rect? = null

            // Couronnes successives tous les 70 : un candidat sans conflit arrête la couronne.
            var dist = 260.0
            // Rings run 260, 330, …, 1590: 20 rings in total.
            while (dist <= 1600.0) {
                for (delta in angleOffs) {
                    val a = baseAngle + delta
                    val rect = Rect(cx + cos(a) * dist - cardW / 2, cy + sin(a) * dist - cardH / 2, cardW, cardH)
                    // Candidates overlapping any real card within 60 are rejected outright; the
                    // first survivor becomes the fallback even if its curve later fails.
                    if (hit(rect, allRects, 60.0)) continue
                    val cardHit = hit(rect, committedGhostRects, 60.0)
                    if (fallback == null) fallback = rect
                    val pts = EdgeGeom.ghostCubic(rect, card, busy)
                    if (pts.size < 2) continue
                    if (crossesCards(pts, allRects, card)) continue
                    val hitsFiliation = crossesEdges(pts, p.id)
                    when {
                        !hitsFiliation && !cardHit -> {
                            // While dist ≤ minSpouse a later ring overwrites the blind pick; break
                            // leaves the angle loop for this ring.
                            if (pickedBlind == null || dist <= minSpouse) { pickedBlind = rect; pickedBlindPts = pts }
                            break
                        }
                        !hitsFiliation -> {
                            if (pickedFiliation == null || dist <= minSpouse) { pickedFiliation = rect; pickedFiliationPts = pts }
                        }
                        !cardHit -> {
                            if (pickedNearFiliation == null) { pickedNearFiliation = rect; pickedNearFiliationPts = pts }
                        }
                        else -> {
                            if (pickedNearSpouse == null) { pickedNearSpouse = rect; pickedNearSpousePts = pts }
                        }
                    }
                }
                // With the 70 step, the first ring ≥ 560 is 610, so the blind pick ends up at the
                // last ring ≤ 540 that had one, or the first blind ring beyond.
                if (pickedBlind != null && dist >= minSpouse) break
                dist += 70.0
            }

            // Preference order: conflict-free, overlapping ghosts only, crossing edges only, both,
            // first free slot, then a slot 1600 away along the away direction.
            val chosen = pickedBlind ?: pickedFiliation ?: pickedNearFiliation ?: pickedNearSpouse
                ?: fallback ?: Rect(cx + awayX * 1600 - cardW / 2, cy + awayY * 1600 - cardH / 2, cardW, cardH)
            // Each picked rect and its points are set together, so both chains stop at the same
            // level; only a fallback recomputes its curve.
            val chosenPts = pickedBlindPts ?: pickedFiliationPts ?: pickedNearFiliationPts
                ?: pickedNearSpousePts ?: EdgeGeom.ghostCubic(chosen, card, busy)
            // The slot is reserved even when no arrow is emitted below.
            committedGhostRects.add(chosen)
            if (chosenPts.size >= 2) {
                out.add(GhostArrow(p.id, chosenPts, GHOST_GREY, chosenPts[chosenPts.size - 1], chosenPts[0]))
            }
        }
        return out
    }

    // Décalages angulaires essayés autour de la direction de départ : 0, ±0.19, ±0.38… jusqu'à environ π.
    private val angleOffs: List<Double> = buildList {
        add(0.0)
        var i = 0.19
        // Offsets 0.19·k for k up to 16, both signs, give 33 angles, so the opposite direction is
        // tried last.
        while (i <= Math.PI + 0.01) { add(i); add(-i); i += 0.19 }
    }

}
