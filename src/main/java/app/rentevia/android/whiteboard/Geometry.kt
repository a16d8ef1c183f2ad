package app.rentevia.android.whiteboard

/** A point in whiteboard space. */
data class Pt(val x: Double, val y: Double)

/** An axis-aligned rectangle from its top-left corner (minX, minY) and size (w, h). */
data class Rect(val minX: Double, val minY: Double, val w: Double, val h: Double) {
    val maxX: Double get() = minX + w
    val maxY: Double get() = minY + h
    val midX: Double get() = minX + w / 2
    val midY: Double get() = minY + h / 2
}
