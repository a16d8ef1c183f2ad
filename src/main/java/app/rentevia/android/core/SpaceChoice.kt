package app.rentevia.android.core

import android.content.Context

/**
 * Kullanıcının hangi ağacı seçtiğini hatırlayan basit depo.
 * Seçilen space'in id'si SharedPreferences'ta saklanıyor.
 */
object SpaceChoice {
    /**
     * This file is shared with ThemePrefs, so KEY must stay different from its "theme_mode" key.
     */
    private const val PREFS = "rentevia"
    private const val KEY = "space"

    fun saved(ctx: Context): String? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)

    /**
     * Saklanan id listede varsa o space'i döndürüyor.
     * Yoksa tek space varsa onu, birden fazlaysa ya da liste boşsa null döndürüyor.
     */
    fun resolve(spaces: List<Space>, saved: String?): Space? =
        spaces.find { it.id == saved } ?: spaces.singleOrNull()

    fun choose(ctx: Context, space: Space) {
        // apply() writes to disk asynchronously, but saved() in this process sees the new id
        // immediately.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, space.id).apply()
    }

    /** Kaydedilmiş seçimi siler. */
    fun forget(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }
}
