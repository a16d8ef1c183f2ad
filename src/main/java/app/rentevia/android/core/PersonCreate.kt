/*
 * Carries the data for creating a person, with name, surnames, sex and position required and every
 * other field optional.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be absent from serialized input, and decoding then leaves them
 * null.
 */
@Serializable
data class PersonCreate(
    val givenName: String,
    val surnames: List<String>,
    val sex: String,
    val posX: Double,
    val posY: Double,
    val patronymic: String? = null,
    val showPatronymic: Boolean? = null,
    val isAlive: Boolean? = null,
    val birth: DateOut? = null,
    val death: DateOut? = null,
    val notes: String? = null,
)
