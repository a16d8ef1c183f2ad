package app.rentevia.android.core

import kotlinx.serialization.Serializable

/** A photo with its main flag and sort position. */
@Serializable
data class Photo(val id: String, val url: String, val isMain: Boolean, val sortOrder: Int)
