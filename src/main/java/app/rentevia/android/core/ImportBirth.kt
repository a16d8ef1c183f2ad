/*
 * Serializable holder for an optional date string; an absent field decodes as null.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

@Serializable data class ImportBirth(val date: String? = null)
