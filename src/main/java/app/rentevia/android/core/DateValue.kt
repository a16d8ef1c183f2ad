/*
 * Serializable holder whose display string decodes to null when absent.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

@Serializable data class DateValue(val display: String? = null)
