/*
 * Serializable candidate record whose absent fields fall back to defaults.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

// Import-review DTOs.

@Serializable data class ImportCandidate(
    val id: String,
    val displayName: String = "",
    val sex: String = "unknown",
    val birth: ImportBirth? = null,
) {
    /**
     * Takes the birth date's first four characters, e.g. "1987-05-01" gives "1987"; empty when
     * absent.
     */
    val birthYear: String get() = birth?.date?.take(4) ?: ""
}
