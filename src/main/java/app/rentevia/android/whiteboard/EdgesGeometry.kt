/*
 * Groups marriage segments, child edges and union circles into one value.
 */
package app.rentevia.android.whiteboard

data class EdgesGeometry(
    val marriages: List<MarriageSeg>,
    val childEdges: List<ChildEdge>,
    val unionCircles: List<UnionCircle>,
)
