package app.rentevia.android.core

import kotlinx.serialization.Serializable

/** Значения полей персоны, взятые из строки импорта. */
@Serializable
data class ImportRowFill(
    val givenName: String? = null,
    val surnames: List<String> = emptyList(),
    val patronymic: String? = null,
    val showPatronymic: Boolean = false,
    val sex: String,
    val birth: DateFull? = null,
    val death: DateFull? = null,
    val isAlive: Boolean = true,
    val notes: String? = null
)
