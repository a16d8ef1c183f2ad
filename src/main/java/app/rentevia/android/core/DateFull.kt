package app.rentevia.android.core

import kotlinx.serialization.Serializable

/**
 * A structured, precision-aware date.
 *
 * `precision` defaults to `"unknown"`; `date`, `dateEnd` and `display` are optional.
 */
@Serializable
data class DateFull(
    val precision: String = "unknown",
    val date: String? = null,
    val dateEnd: String? = null,
    val display: String? = null,
)
