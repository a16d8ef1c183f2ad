/*
 * A serializable request body that carries only the comment text.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

@Serializable
data class CommentReq(val body: String)
