package app.rentevia.android.core

import android.content.Context

/**
 * Layout-format preference ("radial" — default — or "classic"), persisted in the
 * "rentevia" SharedPreferences file.
 */
object LayoutPrefs {
    private const val PREFS = "rentevia"
    private const val KEY = "layout_format"

    /**
     * Any stored value other than "classic", including none, reads back as "radial".
     */
    fun get(ctx: Context): String =
        when (ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)) {
            "classic" -> "classic"
            else -> "radial"
        }

    /**
     * The mode is stored unchecked, and apply() persists it asynchronously.
     */
    fun set(ctx: Context, mode: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, mode).apply()
    }
}
