/*
 * Builds one closed, filled outline for a whiteboard edge that follows a polyline. taperedArrow
 * resamples the raw points through resample, measures the remaining length to the tip from each
 * sample, and places a neck point a capped distance before the tip. It offsets the body to both
 * sides by a half-width that narrows toward the start. The outline then runs up the left offset,
 * around the triangular head, and back down the right offset. Both methods work only on their
 * arguments and keep no state.
 */
package app.rentevia.android.whiteboard

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path

/**
 * Отрисовка ребра whiteboard как единой замкнутой filled-фигуры:
 *  1. ресемпл опорной полилинии на шаг;
 *  2. фигура = левый offset тела + треугольная голова + правый offset тела.
 * Тело сужается от шеи к хвосту. Все размеры задаются в долях unit.
 */
object EdgeRender {
    /**
     * Every size below is multiplied by unit; NECK_HALF_CAP limits the head length and
     * BODY_REAR_HALF is half the head's base width.
     */
    private const val BODY_TAIL_HALF = 1f
    private const val BODY_NECK_HALF = 3.8f
    private const val BODY_REAR_HALF = 9f
    private const val NECK_HALF_CAP = 24f
    private const val RESAMPLE_STEP = 3f

    /**
     * Emits a point every step of arc length, with carry holding the distance already covered
     * since the last emitted point across vertices; e.g. (0,0),(10,0) with step 3 gives
     * (0,0),(3,0),(6,0),(9,0),(10,0). Inputs with fewer than two points are returned unchanged.
     */
    fun resample(pts: List<Offset>, step: Float): List<Offset> {
        if (pts.size < 2) return pts
        val out = ArrayList<Offset>()
        out.add(pts[0])
        var cx = pts[0].x
        var cy = pts[0].y
        var carry = 0f
        for (i in 1 until pts.size) {
            val nx = pts[i].x
            val ny = pts[i].y
            var dx = nx - cx
            var dy = ny - cy
            var segLen = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
            var dist = carry + segLen
            // The segLen check stops the loop when a sample lands exactly on the vertex.
            while (dist >= step && segLen > 0f) {
                val t = (step - carry) / segLen
                cx += dx * t
                cy += dy * t
                out.add(Offset(cx, cy))
                dx = nx - cx
                dy = ny - cy
                segLen = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
                carry = 0f
                dist = segLen
            }
            // The leftover length goes into the next segment so spacing stays even across corners.
            carry = dist
            cx = nx
            cy = ny
        }
        val last = pts[pts.size - 1]
        // Appends the real endpoint so the tip is exact even when the length is not a multiple of
        // step.
        if (out[out.size - 1] != last) out.add(last)
        return out
    }

    fun taperedArrow(raw: List<Offset>, unit: Float): Path {
        val tailHalf = BODY_TAIL_HALF * unit
        val neckHalf = BODY_NECK_HALF * unit
        val bodyRearHalf = BODY_REAR_HALF * unit
        val neckHalfCap = NECK_HALF_CAP * unit
        val step = RESAMPLE_STEP * unit
        val pts = resample(raw, step)
        val n = pts.size
        val path = Path()
        if (n < 2) return path

        // Накопленная длина от каждой точки до конца (distAhead)
        val distAhead = FloatArray(n)
        // distAhead[n-1] stays 0, so distAhead[0] ends up as the full length.
        for (i in n - 2 downTo 0) {
            distAhead[i] = distAhead[i + 1] + Math.hypot(
                (pts[i + 1].x - pts[i].x).toDouble(), (pts[i + 1].y - pts[i].y).toDouble()
            ).toFloat()
        }
        val tip = pts[n - 1]
        val total = distAhead[0]
        // On short edges, the 0.9 factor keeps some body; with unit 1, a total of 10 gives neckD 9
        // and a total of 100 gives 24.
        val neckD = Math.min(neckHalfCap, total * 0.9f)

        // конец тела (v): интерполяция по отрезку, где distAhead == neckD
        var v = 0
        // Since neckD never exceeds distAhead[0], this finds a vertex, and the neck is
        // interpolated on the segment v..v+1.
        for (i in n - 1 downTo 0) {
            if (distAhead[i] >= neckD) {
                v = i
                break
            }
        }
        val pv = pts[v]
        val pv1 = pts[Math.min(n - 1, v + 1)]
        val segLen = distAhead[v] - distAhead[Math.min(n - 1, v + 1)]
        val t = if (segLen > 0f) (distAhead[v] - neckD) / segLen else 0f
        val neck = Offset(pv.x + (pv1.x - pv.x) * t, pv.y + (pv1.y - pv.y) * t)

        // единичная нормаль к направлению из шеи в кончик
        val dxO = tip.x - neck.x
        val dyO = tip.y - neck.y
        // The clamp to 1 avoids dividing by zero when the neck coincides with the tip.
        val len = Math.max(Math.hypot(dxO.toDouble(), dyO.toDouble()).toFloat(), 1f)
        val nx = -dyO / len
        val ny = dxO / len

        // тело: вершины 0..v + шея (v+1)
        val body = ArrayList<Offset>()
        for (i in 0..v) body.add(pts[i])
        body.add(neck)
        val m = body.size

        fun bodyDist(k: Int): Float = if (k < m - 1) distAhead[k] else neckD
        // полуширина линейно меняется от neckHalf у шеи до tailHalf у хвоста
        fun halfW(k: Int): Float =
            neckHalf + (tailHalf - neckHalf) * ((bodyDist(k) - neckD) / Math.max(1f, total - neckD))
        // Uses a central difference of the neighbours, or a one-sided difference at either end.
        fun norm(k: Int): Offset {
            val p0 = body[Math.max(0, k - 1)]
            val p1 = body[Math.min(m - 1, k + 1)]
            val ddx = p1.x - p0.x
            val ddy = p1.y - p0.y
            val l = Math.max(Math.hypot(ddx.toDouble(), ddy.toDouble()).toFloat(), 1f)
            return Offset(-ddy / l, ddx / l)
        }

        val left = ArrayList<Offset>()
        val right = ArrayList<Offset>()
        for (k in 0 until m) {
            val h = halfW(k)
            val nn = norm(k)
            left.add(Offset(body[k].x + nn.x * h, body[k].y + nn.y * h))
            right.add(Offset(body[k].x - nn.x * h, body[k].y - nn.y * h))
        }
        val tipL = Offset(neck.x + nx * bodyRearHalf, neck.y + ny * bodyRearHalf)
        val tipR = Offset(neck.x - nx * bodyRearHalf, neck.y - ny * bodyRearHalf)
        path.moveTo(left[0].x, left[0].y)
        for (i in 1 until m) path.lineTo(left[i].x, left[i].y)
        // голова: левый край у шеи → кончик → правый край у шеи
        path.lineTo(tipL.x, tipL.y)
        path.lineTo(tip.x, tip.y)
        path.lineTo(tipR.x, tipR.y)
        // The right side is walked in reverse so the outline forms a single loop.
        for (i in m - 1 downTo 0) path.lineTo(right[i].x, right[i].y)
        path.close()
        return path
    }
}
