package app.rentevia.android.core

import kotlinx.serialization.Serializable

/** Cached tree of a space, with the own person id and role in it. */
@Serializable
data class CachedTree(
    val spaceId: String,
    val myPersonId: String?,
    val tree: Tree,
    val role: String? = null
)
