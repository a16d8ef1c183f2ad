package app.rentevia.android.whiteboard

/** Passes the flag through unchanged. */
fun passBoolean(v: Boolean): Boolean = v
