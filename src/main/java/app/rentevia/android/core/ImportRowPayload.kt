/*
 * Serializable payload for one import row: an optional person, its detail and placeholder ids.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization can decode input that leaves out any of
 * them.
 */
@Serializable
data class ImportRowPayload(
    val person: ImportRowPerson? = null,
    val detail: ImportRowDetail = ImportRowDetail(),
    val placeholderIds: List<String> = emptyList(),
)
