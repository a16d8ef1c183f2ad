package app.rentevia.android.core

import kotlinx.serialization.Serializable

/** Full tree read-model. */
@Serializable
data class Tree(
    val persons: List<Person> = emptyList(),
    val unions: List<Union> = emptyList(),
    val filiations: List<Filiation> = emptyList(),
    val layoutFormat: String? = null,
)
