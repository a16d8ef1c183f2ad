package app.rentevia.android.core

/** Kullanıcının tema tercihi. */
enum class ThemeMode { AUTO, LIGHT, DARK }
