/*
 * Draws a dimming fog layer for a tree canvas: a tinted bitmap with soft radial patches, from
 * which blurred rounded holes around each person card and blurred strokes along union and
 * filiation links are erased. FogCanvas keeps the rendered bitmap in remember and applies the
 * caller's zoom and pan only through the layer transform. Every position in the bitmap comes from
 * the same mapping: subtract the origin and fogMinX/fogMinY, then multiply by pixelScale. The fog
 * reaches FOG_MARGIN content units past the content on every side.
 */
package app.rentevia.android.whiteboard

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas as AndroidCanvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Shader

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import app.rentevia.android.core.Person
import app.rentevia.android.core.Tree
import app.rentevia.android.core.Union
import app.rentevia.android.designkit.TreeStyle

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Content units added on each side; fogMinX of -700 puts content x 0 at 700 units inside the fog.
 */
private const val FOG_MARGIN = 700.0
/**
 * Longest allowed bitmap side in pixels; renderFogBitmap scales down to respect it.
 */
private const val FOG_MAX_DIM_PX = 4096

@Composable
fun FogCanvas(
    tree: Tree,
    originX: Double,
    originY: Double,
    contentWidth: Double,
    contentHeight: Double,
    scale: () -> Float,
    offset: () -> Offset,
    density: Float,
    dark: Boolean,
    modifier: Modifier = Modifier,
) {
    // Example: contentWidth 1000 gives fogW 2400, so at density 2.5 bitmapSize is 6000 wide.
    val fogW = contentWidth + FOG_MARGIN * 2
    val fogH = contentHeight + FOG_MARGIN * 2
    val fogMinX = -FOG_MARGIN
    val fogMinY = -FOG_MARGIN
    val bitmapSize = IntSize(
        (fogW * density).roundToInt().coerceAtLeast(1),
        (fogH * density).roundToInt().coerceAtLeast(1),
    )
    // Re-rendered when tree, dark, origin, size or density changes.
    val fogBitmap = remember(tree, dark, originX, originY, fogW, fogH, density) {
        renderFogBitmap(tree, originX, originY, fogMinX, fogMinY, fogW, fogH, density, dark)
    }
    Canvas(
        modifier = modifier
            .size(width = fogW.dp, height = fogH.dp)
            .graphicsLayer {
                // The lambdas are read inside graphicsLayer, so pan and zoom change only the layer
                // transform and never re-render the bitmap.
                val s = scale()
                val o = offset()
                scaleX = s
                scaleY = s
                // The top-left pivot keeps the translation below a plain scaled offset.
                transformOrigin = TransformOrigin(0f, 0f)
                // Shifts the layer left by the scaled margin so content x 0 lands at o.x; with
                // density 2 and s 1 that is -1400 px.
                translationX = o.x + (fogMinX * density * s).toFloat()
                translationY = o.y + (fogMinY * density * s).toFloat()
            },
    ) {
        // dstSize stretches a downscaled bitmap back to the full logical size.
        drawImage(fogBitmap, dstSize = bitmapSize)
    }
}

private fun renderFogBitmap(
    tree: Tree,
    ox: Double, oy: Double, fogMinX: Double, fogMinY: Double,
    fogW: Double, fogH: Double, density: Float, dark: Boolean,
): ImageBitmap {
    val personsById = tree.persons.associateBy { it.id }
    val logicalW = fogW * density
    val logicalH = fogH * density
    // Downscale so neither side exceeds the maximum bitmap dimension
    val bitmapScale = min(1.0, min(FOG_MAX_DIM_PX / logicalW, FOG_MAX_DIM_PX / logicalH))
    // All later geometry multiplies by pixelScale, so content units map straight to pixels of the
    // possibly smaller bitmap.
    val pixelScale = density * bitmapScale
    val w = max(1, (logicalW * bitmapScale).roundToInt())
    val h = max(1, (logicalH * bitmapScale).roundToInt())
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    val canvas = AndroidCanvas(bitmap)

    val baseColor = if (dark) 0x3A4650 else 0x4A3A26
    val basePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = fogColor(baseColor, if (dark) .34 else .36)
    }
    canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), basePaint)

    // Each Triple holds an x fraction, a y fraction and a radius fraction of the larger bitmap
    // side.
    val blobs = listOf(
        Triple(.18f, .24f, .30f), Triple(.72f, .16f, .26f), Triple(.86f, .62f, .34f),
        Triple(.50f, .86f, .28f), Triple(.12f, .70f, .32f), Triple(.40f, .45f, .26f),
        Triple(.63f, .75f, .30f),
    )
    val largeSide = max(w.toFloat(), h.toFloat())
    blobs.forEach { (x, y, s) ->
        val cx = x * w
        val cy = y * h
        // Example: w 4096, h 2048 and s .30 give r of about 1229 px.
        val r = largeSide * s
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The gradient fades to alpha 0 at r, so each patch blends into the base fill without
            // a visible edge.
            shader = RadialGradient(
                cx, cy, r,
                fogColor(baseColor, if (dark) .08 else .07),
                fogColor(baseColor, 0.0),
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawCircle(cx, cy, r, p)
    }

    // The 8 px floor keeps hole edges soft when pixelScale is small.
    val blurRadius = max(8f, (40.0 * pixelScale).toFloat())

    // Soft rounded holes around every person card
    val clearPath = Path()
    val nodeInset = (150.0 * pixelScale).toFloat()
    tree.persons.forEach { person ->
        val x = (((person.posX ?: 0.0) - ox - fogMinX) * pixelScale).toFloat()
        val y = (((person.posY ?: 0.0) - oy - fogMinY) * pixelScale).toFloat()
        val left = x - nodeInset
        val top = y - nodeInset
        val right = x + (TreeStyle.cardW * pixelScale).toFloat() + nodeInset
        val bottom = y + (TreeStyle.cardH * pixelScale).toFloat() + nodeInset
        // Half the shorter side as corner radius turns each padded card rectangle into a pill
        // shape.
        val radius = min(right - left, bottom - top) / 2
        clearPath.addRoundRect(left, top, right, bottom, radius, radius, Path.Direction.CW)
    }

    val holePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.BLACK
        // DST_OUT lowers the fog's alpha by the paint's alpha, so opaque black clears it fully,
        // and the blur fades the hole edges.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        maskFilter = BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL)
        style = Paint.Style.FILL
    }
    canvas.drawPath(clearPath, holePaint)

    // Soft trails along partner and parent-child links
    val connector = Path()
    tree.unions.forEach { union ->
        val unionCenter = unionCenter(personsById, ox, fogMinX, pixelScale, oy, fogMinY, union) ?: return@forEach
        personCenter(personsById, ox, fogMinX, pixelScale, oy, fogMinY, union.partnerAId)?.let {
            // A moveTo before each segment keeps the lines separate within one path.
            connector.moveTo(it.x, it.y); connector.lineTo(unionCenter.x, unionCenter.y)
        }
        personCenter(personsById, ox, fogMinX, pixelScale, oy, fogMinY, union.partnerBId)?.let {
            connector.moveTo(it.x, it.y); connector.lineTo(unionCenter.x, unionCenter.y)
        }
    }
    // A filiation adds nothing when its child, unionId or union is missing; firstOrNull scans all
    // unions for each filiation.
    tree.filiations.forEach { filiation ->
        val childCenter = personCenter(personsById, ox, fogMinX, pixelScale, oy, fogMinY, filiation.childId)
            ?: return@forEach
        val unionId = filiation.unionId ?: return@forEach
        val union = tree.unions.firstOrNull { it.id == unionId } ?: return@forEach
        val unionCenter = unionCenter(personsById, ox, fogMinX, pixelScale, oy, fogMinY, union) ?: return@forEach
        connector.moveTo(unionCenter.x, unionCenter.y); connector.lineTo(childCenter.x, childCenter.y)
    }

    val connectorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.BLACK
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        maskFilter = BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL)
        style = Paint.Style.STROKE
        strokeWidth = (44.0 * pixelScale).toFloat()
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    canvas.drawPath(connector, connectorPaint)

    return bitmap.asImageBitmap()
}

private fun fogColor(rgb: Int, alpha: Double): Int {
    // Example: alpha .36 gives 91 in the top byte, which is then OR-ed with the 24-bit colour.
    val a = (alpha.coerceIn(0.0, 1.0) * 255).toInt()
    return (a shl 24) or rgb
}

private fun personCenter(
    personsById: Map<String, Person>,
    originX: Double,
    fogMinX: Double,
    scale: Double,
    originY: Double,
    fogMinY: Double,
    personId: String,
): Offset? {
    val person = personsById[personId] ?: return null
    // Adds fixed offsets of 126 and 57.5 content units to the stored position before mapping it
    // into the bitmap.
    val x = (((person.posX ?: 0.0) - originX - fogMinX + 126.0) * scale).toFloat()
    val y = (((person.posY ?: 0.0) - originY - fogMinY + 57.5) * scale).toFloat()
    return Offset(x, y)
}

private fun unionCenter(
    personsById: Map<String, Person>,
    originX: Double,
    fogMinX: Double,
    scale: Double,
    originY: Double,
    fogMinY: Double,
    union: Union,
): Offset? {
    val p1 = personsById[union.partnerAId] ?: return null
    val p2 = personsById[union.partnerBId] ?: return null
    // Takes the partners' midpoint plus the same fixed offsets as personCenter, so partner trails
    // meet at one point and child trails start from it.
    val x = (((((p1.posX ?: 0.0) + (p2.posX ?: 0.0)) / 2) + 126.0 - originX - fogMinX) * scale)
    val y = (((((p1.posY ?: 0.0) + (p2.posY ?: 0.0)) / 2) + 57.5 - originY - fogMinY) * scale)
    return Offset(x.toFloat(), y.toFloat())
}
