package app.rentevia.android.core

import kotlinx.serialization.Serializable

/** Partial update of a person; null fields are skipped unless defaults are encoded. */
@Serializable
data class PersonUpdate(
    val givenName: String? = null,
    val patronymic: String? = null,
    val showPatronymic: Boolean? = null,
    val sex: String? = null,
    val isAlive: Boolean? = null,
    val surnames: List<String>? = null,
    val birth: DateOut? = null,
    val death: DateOut? = null,
    val notes: String? = null,
    val posX: Double? = null,
    val posY: Double? = null,
)
