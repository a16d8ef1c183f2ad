package app.rentevia.android.whiteboard

/** A point on a border and the side it lies on. */
data class BorderPt(val p: Pt, val side: Side)
