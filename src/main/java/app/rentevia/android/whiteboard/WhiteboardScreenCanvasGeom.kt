package app.rentevia.android.whiteboard

import app.rentevia.android.core.Tree

/** All world-space geometry for [tree] in [format] at offset ([ox], [oy]); ghosts only for "radial". */
fun canvasGeom(
    format: String,
    tree: Tree,
    ox: Double,
    oy: Double,
): CanvasGeom {
    val useClusters = format == "radial"
    // Any other format, even "radial" in other casing, gets no ghosts and no cluster pluses.
    val ghosts = if (useClusters) Ghosts.compute(tree, ox, oy) else emptyList()
    return CanvasGeom(tree, format, ghosts, EdgesGeom.compute(tree, ox, oy, format), parentPluses(tree, ox, oy, useClusters, ghosts))
}
