package app.rentevia.android.core

import kotlinx.serialization.Serializable

/**
 * Body for creating a parent-child edge. [unionId] may be null; [relationship]
 * defaults to "biological".
 */
@Serializable
data class FiliationCreate(
    val childId: String,
    val unionId: String? = null,
    val relationship: String = "biological",
)
