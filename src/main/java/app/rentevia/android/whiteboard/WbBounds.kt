package app.rentevia.android.whiteboard

/** Diagram bounds: offset (ox, oy) and size (w, h). */
data class WbBounds(val ox: Double, val oy: Double, val w: Double, val h: Double)
