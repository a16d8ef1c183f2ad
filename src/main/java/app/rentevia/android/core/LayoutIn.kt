/*
 * Serializable layout payload: a list of items, a shared flag and an optional format.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

/**
 * format defaults to null, so decoding accepts input without it.
 */
@Serializable data class LayoutIn(val items: List<LayoutItem>, val shared: Boolean, val format: String? = null)
