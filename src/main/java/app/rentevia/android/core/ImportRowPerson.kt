/*
 * Serializable record of a person's names, sex, living status, notes, and birth and death dates.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys and construction needs no
 * arguments.
 */
@Serializable data class ImportRowPerson(
    val givenName: String? = null,
    val surnames: List<String> = emptyList(),
    val patronymic: String? = null,
    val sex: String? = null,
    val isAlive: Boolean? = null,
    val notes: String? = null,
    val birth: DateFull? = null,
    val death: DateFull? = null,
)
