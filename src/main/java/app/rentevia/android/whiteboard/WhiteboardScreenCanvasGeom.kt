package app.rentevia.android.whiteboard

import app.rentevia.android.core.Tree

/** All world-space geometry for tree [t] in format [f] at offset ([ox], [oy]); ghosts only for "radial". */
fun canvasGeom(
    f: String,
    t: Tree,
    ox: Double,
    oy: Double,
): CanvasGeom {
    val useClusters = f == "radial"
    // Any other format, even "radial" in other casing, gets no ghosts and no cluster pluses.
    val ghosts = if (useClusters) Ghosts.compute(t, ox, oy) else emptyList()
    return CanvasGeom(t, f, ghosts, EdgesGeom.compute(t, ox, oy, f), parentPluses(t, ox, oy, useClusters, ghosts))
}
