package app.rentevia.android.core

import android.content.Context

/**
 * Tema tercihi cihazda yerel saklanır (space spesifik değil, cihaz genelinde).
 * Space seçimiyle aynı SharedPreferences dosyası.
 * Yok/bilinmeyen değerse AUTO.
 */
object ThemePrefs {
    private const val PREFS = "rentevia"
    private const val KEY = "theme_mode"

    /** Şu anki tercih; kaydedilmemişse AUTO */
    fun get(ctx: Context): ThemeMode =
        when (ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)) {
            "light" -> ThemeMode.LIGHT
            "dark" -> ThemeMode.DARK
            else -> ThemeMode.AUTO
        }

    fun set(ctx: Context, mode: ThemeMode) {
        // AUTO is stored as "auto", which get() maps back through its else branch.
        val v = when (mode) {
            ThemeMode.LIGHT -> "light"
            ThemeMode.DARK -> "dark"
            ThemeMode.AUTO -> "auto"
        }
        // apply() writes asynchronously; get() in this process returns the new mode immediately.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, v).apply()
    }
}
