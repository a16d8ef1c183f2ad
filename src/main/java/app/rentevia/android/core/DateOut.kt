/*
 * Serializable pair of precision and display strings, both required when decoding.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

@Serializable data class DateOut(val precision: String, val display: String)
