package app.rentevia.android.whiteboard

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min

import app.rentevia.android.core.Tree
import app.rentevia.android.designkit.TreeStyle

/**
 * Couche de rendu des LIENS du schéma.
 *
 * Les coordonnées des points sont multipliées par la densité ; épaisseurs et tailles de texte sont
 * divisées par l'échelle (bornée à 0.05) pour rester lisibles à tous niveaux de zoom. Ordre des couches,
 * niveau par niveau : liens de mariage d'abord, puis filiations par-dessus (teinte par niveau via
 * `CrossLevels.shade`) ; pastilles de nombre d'enfants des unions-hubs en dernier.
 */
@Composable
fun EdgesCanvas(geom: EdgesGeometry, scale: Float, modifier: Modifier = Modifier) {
    val density = LocalDensity.current.density
    val measurer = rememberTextMeasurer()
    Canvas(modifier) {
        // The floor keeps k finite when scale is zero or tiny, and stops strokes from growing
        // without limit.
        val s = max(scale, 0.05f)
        // Example: density 2 and scale 0.5 give k = 4, so a 3.5 stroke is 14 px and looks the same
        // width on screen after zoom.
        val k = density / s
        fun px(p: Pt) = Offset((p.x * density).toFloat(), (p.y * density).toFloat())
        // Levels are drawn in ascending order, so higher levels land on top of lower ones.
        val levels = (geom.marriages.map { it.level } + geom.childEdges.map { it.level }).distinct().sorted()
        for (level in levels) {
            for (seg in geom.marriages) {
                if (seg.level == level) {
                    drawLine(
                        CrossLevels.shade(seg.color, seg.level), px(seg.a), px(seg.uc),
                        strokeWidth = 3.5f * k, cap = StrokeCap.Round,
                    )
                }
            }
            for (edge in geom.childEdges) {
                if (edge.level == level) {
                    drawPath(
                        EdgeRender.taperedArrow(edge.pts.map { px(it) }, k),
                        CrossLevels.shade(edge.color, edge.level),
                    )
                }
            }
        }
        for (circle in geom.unionCircles) {
            val c = px(circle.center)
            // The radius never drops below 19 dp, even when zoomed in.
            drawCircle(circle.color, max(19f * density, 14f * k), c)
            val result = measurer.measure(
                circle.kids.toString(),
                TextStyle(color = Color.White, fontSize = (15f / s).sp, fontWeight = FontWeight.Bold),
            )
            drawText(
                result,
                topLeft = Offset(c.x - result.size.width / 2f, c.y - result.size.height / 2f),
            )
        }
    }
}

/**
 * Rectangles des noeuds personne (id de la personne) et des unions-hubs (id `"u:<unionId>"`),
 * décalés de (`ox`, `oy`). Le hub est centré entre les bords horizontaux des deux partenaires.
 */
internal fun buildRects(tree: Tree, ox: Double, oy: Double): Map<String, Rect> {
    val rects = HashMap<String, Rect>()
    tree.persons.forEach { person ->
        rects[person.id] = Rect(
            (person.posX ?: 0.0) - ox, (person.posY ?: 0.0) - oy, TreeStyle.cardW, TreeStyle.cardH,
        )
    }
    // Persons are filled first because each hub is placed from its partners' rectangles. A union
    // missing either partner gets no hub.
    tree.unions.forEach { union ->
        val a = rects[union.partnerAId] ?: return@forEach
        val b = rects[union.partnerBId] ?: return@forEach
        val p = EdgeGeom.hBorder(a, EdgeGeom.center(b)).p
        val p1 = EdgeGeom.hBorder(b, EdgeGeom.center(a)).p
        // The hub is 42 wide, so subtracting 21 centres it. Example: borders at x 300 and 400 give
        // hubX = 329.
        val hubX = (p.x + p1.x) / 2 - 21.0
        val hubY = (p.y + p1.y) / 2 - 21.0
        rects["u:${union.id}"] = Rect(
            EdgesGeom.jsRound(hubX), EdgesGeom.jsRound(hubY), TreeStyle.unionSize, TreeStyle.unionSize,
        )
    }
    return rects
}

/** Côtés (`L`/`R`) où se trouvent les hubs des unions du partenaire `id`. */
internal fun busy(id: String, tree: Tree, rects: Map<String, Rect>): String {
    val rect = rects[id] ?: return ""
    var out = ""
    tree.unions.forEach { union ->
        if (union.partnerAId != id && union.partnerBId != id) return@forEach
        val hub = rects["u:${union.id}"] ?: return@forEach
        // A hub exactly level with the partner's centre counts as R.
        val side = if (hub.midX >= rect.midX) "R" else "L"
        // Each side appears at most once, in the order first found, for example "RL".
        if (!out.contains(side)) out += side
    }
    return out
}

/**
 * Clés des tracés de filiation (union -> enfant) qui sont en contre-sens d'un autre tracé proche
 * (`EdgeGeom.edgesAreCounter`).
 */
internal fun counterEdges(tree: Tree, rects: Map<String, Rect>): Set<String> {
    val unions = tree.unions.associateBy { it.id }
    data class Poly(val key: String, val poly: List<Pt>, val box: Rect, val src: Rect, val dst: Rect)
    val polys = tree.filiations.mapNotNull { f ->
        val dst = rects[f.childId] ?: return@mapNotNull null
        val uid = f.unionId ?: return@mapNotNull null
        val src = rects["u:$uid"] ?: return@mapNotNull null
        val union = unions[uid] ?: return@mapNotNull null
        val partners = listOfNotNull(rects[union.partnerAId], rects[union.partnerBId])
        val poly = EdgeGeom.unionChildPath(src, dst, partners, 20, busy(f.childId, tree, rects))
        /**
         * Paths with fewer than two points are dropped and never compared.
         */
        if (poly.size < 2) null else Poly("u:$uid>${f.childId}", poly, EdgesGeom.bbox(poly), src, dst)
    }
    val out = HashSet<String>()
    for (p in polys) for (o in polys) {
        if (o.key == p.key) continue
        // boîte des extrémités de l'autre tracé, élargie de 70 de chaque côté
        val minX = min(o.src.minX, o.dst.minX) - 70
        val minY = min(o.src.minY, o.dst.minY) - 70
        val maxX = max(o.src.maxX, o.dst.maxX) + 70
        val maxY = max(o.src.maxY, o.dst.maxY) + 70
        // Cheap box test first. Only pairs whose boxes come within 70 reach the costly counter
        // check.
        if (p.box.maxX < minX || maxX < p.box.minX || p.box.maxY < minY || maxY < p.box.minY) continue
        // One counter match is enough to mark p. Both orders of each pair are visited, so o is
        // checked on its own turn.
        if (EdgeGeom.edgesAreCounter(p.poly, o.poly)) { out.add(p.key); break }
    }
    return out
}
