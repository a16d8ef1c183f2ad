/*
 * Declares Side, an enum with four constants: L, R, T and B.
 */
package app.rentevia.android.whiteboard

enum class Side { L, R, T, B }
