package app.rentevia.android.core

import kotlinx.serialization.Serializable

/** Extra fields carried on an import row. Which fields are set depends on the
 *  row's kind; [names] maps IDs to display names. */
@Serializable
data class ImportRowDetail(
    val missing: List<String> = emptyList(),
    val parentFam: String? = null,
    val spouseFams: List<String> = emptyList(),
    val partners: List<String> = emptyList(),
    val children: List<String> = emptyList(),
    val hub: String? = null,
    val partner: String? = null,
    val fam: String? = null,
    val famWon: String? = null,
    val famLost: String? = null,
    val names: Map<String, String> = emptyMap(),
) {
    /** Display name for an ID, the ID itself if it has none, or "" for null. */
    fun name(x: String?): String =
        x?.let { names[it] ?: it } ?: ""

    /** Non-empty display names of the IDs, comma-separated. */
    fun list(xs: List<String>): String =
        xs.map { name(it) }.filter { it.isNotEmpty() }.joinToString(", ")
}
