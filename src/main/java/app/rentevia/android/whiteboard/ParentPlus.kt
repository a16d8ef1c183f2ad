/*
 * Holds a person id and the point where its add-parent "+" node is drawn.
 */
package app.rentevia.android.whiteboard

data class ParentPlus(val personId: String, val point: Pt)
