/*
 * Serializable invite holding a URL and an optional expiry string.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

/**
 * expiresAt defaults to null, so decoding accepts input without it.
 */
@Serializable data class InviteResp(val url: String, val expiresAt: String? = null)
