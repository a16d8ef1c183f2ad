/*
 * Turns a laid-out tree into drawable edge geometry: marriage segments from each partner's card to
 * its union, child edges from a union to a child, and one circle per union. compute first places
 * every marriage segment and a first path for each child edge. In a second pass it tries bypass
 * shifts -1 and 1 on queued child edges and keeps whichever crosses the fewest unrelated edges.
 * Lists of endpoint keys run parallel to the edge lists, so crossings between edges that share a
 * card or union are ignored. Crossing levels are assigned on one combined list with child edges
 * first, and results are read back by that order.
 */
package app.rentevia.android.whiteboard

import androidx.compose.ui.graphics.Color
import app.rentevia.android.core.Person
import app.rentevia.android.core.Tree
import app.rentevia.android.designkit.sexColor

/**
 * Edge geometry of a tree: marriage segments, child edges routed around the cards, and union circles.
 * Crossing levels are computed on the final paths.
 */
object EdgesGeom {

    fun compute(tree: Tree, ox: Double, oy: Double, format: String): EdgesGeometry {
        val persons = tree.persons.associateBy { it.id }
        val unions = tree.unions.associateBy { it.id }
        // Rects are keyed by person id for cards and by "u:" plus the union id for union centers;
        // every lookup below uses those keys and skips an item whose rect is missing.
        val rects = buildRects(tree, ox, oy)

        // Marriage segments: from each partner's card border to the union center
        val marriageSegs = mutableListOf<MarriageSeg>()
        // One entry per marriage segment, in the same order: the partner id and the union key,
        // which crossingScore treats as the segment's two endpoints.
        val marriageMeta = mutableListOf<Pair<String, String>>()
        for (u in tree.unions) {
            val ucRect = rects["u:${u.id}"] ?: continue
            val uc = Pt(ucRect.midX, ucRect.midY)
            for (ref in listOf(u.partnerAId, u.partnerBId)) {
                val tr = rects[ref] ?: continue
                val otherId = if (ref == u.partnerAId) u.partnerBId else u.partnerAId
                val otherRect = rects[otherId]
                // When the other partner has no card, the border point is chosen toward the union
                // center instead.
                val otherPt = otherRect?.let { Pt(it.midX, it.midY) } ?: uc
                val p = EdgeGeom.hBorder(tr, otherPt).p
                marriageSegs.add(MarriageSeg(personSexColor(persons, ref), p, uc))
                marriageMeta.add(ref to "u:${u.id}")
            }
        }

        // Counter edges and fan spreads are not used by the classic format
        val classic = format == "classic"
        val counter = if (classic) emptySet() else counterEdges(tree, rects)
        val fanSpread = if (classic) emptyMap() else fanSpreads(tree, rects)

        // Child edges, routed around the cards that are not their own
        val childEdges = mutableListOf<ChildEdge>()
        // Holds the union key (or empty) and the child id for each kept child edge, so index i
        // here always describes childEdges[i].
        val childMeta = mutableListOf<Pair<String, String>>()
        // Path closures per child edge, re-evaluated with other bypass shifts in the second pass
        val pending = mutableListOf<Triple<Int, (Int) -> List<Pt>, List<Pt>?>>()
        // Wider-stub path closures and the chosen bypass shift, by child edge index
        val bypassMap = HashMap<Int, (Int) -> List<Pt>>()
        val bypassShift = HashMap<Int, Int>()

        for (f in tree.filiations) {
            val childR = rects[f.childId] ?: continue
            var pts = emptyList<Pt>()

            val unionId = f.unionId
            if (unionId != null) {
                val ur = rects["u:$unionId"]
                val union = unions[unionId]
                if (ur != null && union != null) {
                    // Obstacles are all rects except the child's own card, its parent union, and
                    // every union in which the child is a partner, so the path may touch those.
                    val excluded = setOf<String>(f.childId)
                        .plus(if (unionId != null) setOf("u:$unionId") else setOf())
                        .plus(tree.unions.filter { u -> u.partnerAId == f.childId || u.partnerBId == f.childId }.map { "u:${it.id}" })

                    val obs = rects.filterKeys { k -> !excluded.contains(k) }.values.toList()

                    if (classic) {
                        val classicPts = EdgeGeom.classicChildPath(ur, childR)
                        val descriptor = { bypass: Int -> EdgeGeom.classicChildPath(ur, childR, obs, bypass) }
                        pts = descriptor(0)
                        // A classic edge is queued only when routing around obstacles changed it;
                        // its plain path is kept as an extra candidate for the second pass.
                        if (pts != classicPts && pts.size >= 2) pending.add(Triple(childMeta.size, descriptor, classicPts))
                    } else {
                        val partnerRects = listOfNotNull(rects[union.partnerAId], rects[union.partnerBId])
                        // Counter edges are keyed as the union key, ">", and the child id.
                        val isCounter = counter.contains("u:$unionId>${f.childId}")
                        val spread = fanSpread[f.id]
                        val busy = busy(f.childId, tree, rects)
                        // The stub width 26 is used for the paths that get scored; the closure
                        // stored in bypassMap repeats the call with 64 and only produces the final
                        // points.
                        val descriptor = { bypass: Int -> EdgeGeom.unionChildPath(ur, childR, partnerRects, 26, busy, isCounter, obs, bypass, spread) }
                        pts = descriptor(0)
                        // Queued only when the edge is kept below, so childMeta.size is its index.
                        if (pts.size >= 2) {
                            pending.add(Triple(childMeta.size, descriptor, null))
                            bypassMap[childMeta.size] = { bypass: Int -> EdgeGeom.unionChildPath(ur, childR, partnerRects, 64, busy, isCounter, obs, bypass, spread) }
                        }
                    }
                }
            }
            if (pts.size >= 2) {
                childEdges.add(ChildEdge(personSexColor(persons, f.childId), pts))
                childMeta.add((if (unionId == null) "" else "u:$unionId") to f.childId)
            }
        }

        // Number of children per union
        val degree = mutableMapOf<String, Int>()
        for (f in tree.filiations) {
            val unionId = f.unionId
            if (unionId != null) {
                // Counts every filiation that has a union, even one whose child has no card and so
                // no edge; the count is stored on the union circle.
                degree[unionId] = (degree[unionId] ?: 0) + 1
            }
        }

        val unionCircles = mutableListOf<UnionCircle>()
        for (u in tree.unions) {
            val uc = rects["u:${u.id}"] ?: continue
            // A union with no type is drawn as a marriage.
            val color = if ((u.type ?: "marriage") == "marriage") Color(0xFF7D4B96) else Color(0xFF8AA35C)
            unionCircles.add(UnionCircle(Pt(uc.midX, uc.midY), color, degree[u.id] ?: 0))
        }

        // Second pass: keep the bypass shift that crosses the fewest unrelated edges
        if (pending.isNotEmpty()) {
            val segStroke = ArrayList<List<Pt>>()
            segStroke.addAll(childEdges.map { it.pts })
            segStroke.addAll(marriageSegs.map { listOf(it.a, it.uc) })
            // segStroke and segB share indexing: child edges at 0 to n-1, then marriage segments
            // from n on, matching childMeta followed by marriageMeta.
            val segB = childMeta + marriageMeta

            // Entries are handled in queue order, and each accepted path is written back into
            // segStroke, so later edges are scored against the paths already chosen.
            for (entry in pending) {
                val (idx, descriptor, classicPts) = entry
                val ptsA = descriptor(-1)
                val ptsB = descriptor(1)
                // Equal paths for shifts -1 and 1 mean the shift has no effect on this edge; a
                // classic edge still compares its plain path below.
                if (ptsA == ptsB && classicPts == null) continue
                var bestPts: List<Pt>? = null
                // The current shift-0 path is the baseline; a shift replaces it only with a
                // strictly lower score, so ties keep shift 0.
                var bestScore = crossingScore(childMeta, segStroke, segB, idx, childEdges[idx].pts)
                var bestShift = 0
                for ((shift, ptsC) in listOf(-1 to ptsA, 1 to ptsB)) {
                    val score = crossingScore(childMeta, segStroke, segB, idx, ptsC)
                    if (score < bestScore) {
                        bestScore = score
                        bestPts = ptsC
                        bestShift = shift
                    }
                }
                // classic axis-aligned: keep it if it already crosses less
                if (classicPts != null && crossingScore(childMeta, segStroke, segB, idx, classicPts) < bestScore) {
                    bestPts = classicPts
                    // Classic edges have no bypassMap entry, so the shift recorded for them is not
                    // read later.
                    bestShift = 0
                }
                if (bestPts != null) {
                    childEdges[idx] = childEdges[idx].copy(pts = bestPts)
                    segStroke[idx] = bestPts
                    bypassShift[idx] = bestShift
                }
            }
        }

        // Crossing levels computed on the chosen paths
        val polys = mutableListOf<CrossLevels.Poly>()
        for ((i, e) in childEdges.withIndex()) {
            polys.add(CrossLevels.Poly(e.pts, childMeta[i].first, childMeta[i].second, e.color))
        }
        for ((i, seg) in marriageSegs.withIndex()) {
            polys.add(CrossLevels.Poly(listOf(seg.a, seg.uc), marriageMeta[i].first, marriageMeta[i].second, seg.color))
        }
        // levels is indexed like polys: entry i for childEdges[i], entry childEdges.size + j for
        // marriage segment j.
        val levels = CrossLevels.levels(polys)
        val childEdgesFinal = childEdges.mapIndexed { i, e ->
            val pathFn = bypassMap[i]
            // Edges with a wider-stub closure are recomputed with the shift chosen above, or 0 if
            // none was recorded; the level still comes from the path scored earlier, and a result
            // with fewer than two points falls back to that path.
            val finalPts = if (pathFn != null) {
                val p = pathFn(bypassShift[i] ?: 0)
                if (p.size >= 2) p else e.pts
            } else {
                e.pts
            }
            e.copy(pts = finalPts, level = levels[i])
        }
        val marriageSegsFinal = marriageSegs.mapIndexed { i, seg -> seg.copy(level = levels[childEdges.size + i]) }

        return EdgesGeometry(marriageSegsFinal, childEdgesFinal, unionCircles)
    }

    private fun personSexColor(persons: Map<String, Person>, id: String): Color {
        return sexColor(persons[id]?.sex)
    }

    // Crossings of a candidate path with the other edges, ignoring edges that share an endpoint with it.
    private fun crossingScore(childMeta: List<Pair<String, String>>, segStroke: List<List<Pt>>, segB: List<Pair<String, String>>, idx: Int, path: List<Pt>): Int {
        var n = 0
        // The candidate's endpoints are its union key and child id; any other edge having either
        // as one of its own endpoints is skipped, which leaves out the parents' marriage segments,
        // sibling edges and the child's own marriage segments.
        val eA = childMeta[idx].first
        val eC = childMeta[idx].second
        val bb = bbox(path)
        for ((j, pj) in segStroke.withIndex()) {
            if (j == idx) continue
            val sb = segB[j]
            if (eA == sb.first || eA == sb.second || eC == sb.first || eC == sb.second) continue
            val oj = bbox(pj)
            // Paths whose bounding boxes do not overlap cannot cross, so the exact count is only
            // computed when they do.
            if (bb.maxX < oj.minX || oj.maxX < bb.minX || bb.maxY < oj.minY || oj.maxY < bb.minY) continue
            n += CrossLevels.polyCrossingCount(path, pj)
        }
        return n
    }

    /**
     * Builds the Rect from the min corner plus width and height; an empty list leaves the min at
     * positive infinity and the max at negative infinity.
     */
    fun bbox(p: List<Pt>): Rect {
        var minX = Double.POSITIVE_INFINITY
        var minY = Double.POSITIVE_INFINITY
        var maxX = Double.NEGATIVE_INFINITY
        var maxY = Double.NEGATIVE_INFINITY
        for (pt in p) {
            minX = Math.min(minX, pt.x)
            minY = Math.min(minY, pt.y)
            maxX = Math.max(maxX, pt.x)
            maxY = Math.max(maxY, pt.y)
        }
        return Rect(minX, minY, maxX - minX, maxY - minY)
    }

    // Rounds halves up
    fun jsRound(v: Double): Double {
        // For example 2.5 gives 3 and -2.5 gives -2, since halves always go toward positive
        // infinity.
        return Math.floor(v + 0.5)
    }

    // Fan-out spread of the children of a union, per side (below / above the union)
    fun fanSpreads(tree: Tree, rects: Map<String, Rect>): Map<String, EdgeGeom.FanSpread> {
        data class FanEdge(val id: String, val key: String, val dx: Double, val side: Int)
        val groups = mutableMapOf<String, MutableList<FanEdge>>()
        for (f in tree.filiations) {
            val uid = f.unionId ?: continue
            val ur = rects["u:$uid"] ?: continue
            val childR = rects[f.childId] ?: continue
            val dx = Math.abs(childR.midX - ur.midX)
            /**
             * side is 1 when the child's center y is at or beyond the union's, else -1; the two
             * sides of a union are numbered separately.
             */
            val side = if (childR.midY >= ur.midY) 1 else -1
            groups.getOrPut(uid) { mutableListOf() }.add(FanEdge(f.id, "f-${f.id}", dx, side))
        }
        val spread = HashMap<String, EdgeGeom.FanSpread>()
        for (group in groups.values) {
            for (side in listOf(1, -1)) {
                // Children are ordered by horizontal distance from the union center, ties broken
                // by the "f-" key; dx 10, 40, 40 on one side give indices 0, 1, 2 with count 3,
                // the two 40s in key order.
                val sub = group.filter { e -> e.side == side }.sortedWith(compareBy<FanEdge> { it.dx }.thenBy { it.key })
                sub.forEachIndexed { i, e ->
                    spread[e.id] = EdgeGeom.FanSpread(i, sub.size)
                }
            }
        }
        // Keyed by filiation id, as compute looks it up; a filiation without a union or rect gets
        // no entry, so its spread is null.
        return spread
    }
}
