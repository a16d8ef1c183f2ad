/*
 * Serializable record with a required id and three nullable strings.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding accept input that omits those three fields.
 */
@Serializable
data class WebauthnCred(
    val id: String,
    val name: String? = null,
    val createdAt: String? = null,
    val lastUsedAt: String? = null
)
