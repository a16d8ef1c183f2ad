/*
 * Splits a raw query into lowercase words and finds persons whose joined name fields contain every
 * word as a substring, and queries shorter than three characters match nothing.
 */
package app.rentevia.android.core

class NameSearch(raw: String) {
    val words: List<String> = run {
        val q = raw.trim().lowercase()
        // Length is checked after trimming, so "  ab " yields no words.
        if (q.length < MIN_CHARS) emptyList() else q.split(Regex("\\s+")).filter { it.isNotEmpty() }
    }

    val isActive: Boolean get() = words.isNotEmpty()

    /** Совпадение по имени/отчеству/фамилиям — все слова запроса. */
    fun matches(p: Person): Boolean {
        if (!isActive) return false
        val hay = listOf(p.givenName, p.patronymic)
            .plus(p.surnames ?: emptyList()).filter { !it.isNullOrEmpty() }
            .joinToString(" ").lowercase()
        // This is a substring match, so "iva" hits "Ivanova".
        return words.all { hay.contains(it) }
    }

    /** id узлов-попаданий. */
    fun hits(persons: List<Person>): Set<String> =
        if (!isActive) emptySet() else persons.filter(::matches).mapTo(HashSet()) { it.id }

    companion object {
        const val DIM_ALPHA: Float = 0.12f
        const val MIN_CHARS: Int = 3
    }
}
