/*
 * Serializable holder of a single required personId string, so decoding fails when it is absent.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

@Serializable data class InviteReq(val personId: String)
