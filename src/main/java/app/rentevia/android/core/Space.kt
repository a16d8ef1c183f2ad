package app.rentevia.android.core

import kotlinx.serialization.Serializable

/**
 * Only id and name are required; other fields default to null when missing.
 */
@Serializable
data class Space(
    val id: String,
    val name: String,
    val role: String? = null,
    val personId: String? = null,
    val ownerName: String? = null,    // Space ownerının name'i
    val personsCount: Int? = null,    // spacedeki kişi sayısı
    val lastChangeAt: String? = null  // space son güncellenme tarihi
)
