/*
 * Enumerates the two choices, SPOUSE and CHILD, as one internal type.
 */
package app.rentevia.android.whiteboard

internal enum class AddKind { SPOUSE, CHILD }
