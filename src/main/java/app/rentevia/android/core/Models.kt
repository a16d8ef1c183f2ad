/*
 * Labels a date string's precision by matching its trimmed text against digit patterns.
 */
package app.rentevia.android.core

/** Определяем точность даты: exact / year / approx / unknown. */
fun inferPrecision(s: String): String = when {
    s.trim().isEmpty() -> "unknown"
    s.trim().matches(Regex("^\\d{4}$")) -> "year"
    // For example "5.3.99" is exact and "circa 1900" is approx.
    s.trim().matches(Regex("^\\d{1,2}[.\\-/]\\d{1,2}[.\\-/]\\d{2,4}$")) ||
        s.trim().matches(Regex("^\\d{4}-\\d{2}-\\d{2}$")) -> "exact"
    else -> "approx"
}
