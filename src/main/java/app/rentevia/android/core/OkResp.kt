/*
 * Serializable response body carrying only a boolean ok flag.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

@Serializable
data class OkResp(val ok: Boolean)
