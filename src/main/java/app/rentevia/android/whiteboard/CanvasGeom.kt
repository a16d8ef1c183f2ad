/*
 * Holds a tree with its format, ghost arrows, edge geometry and parent pluses as one value.
 */
package app.rentevia.android.whiteboard

import app.rentevia.android.core.Tree

class CanvasGeom(
    val tree: Tree,
    val format: String,
    val ghosts: List<GhostArrow>,
    val edges: EdgesGeometry,
    val parentPluses: List<ParentPlus>,
)
