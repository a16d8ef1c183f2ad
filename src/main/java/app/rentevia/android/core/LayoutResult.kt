package app.rentevia.android.core

import kotlinx.serialization.Serializable

/** Layout result: node positions, generation bands and/or an error message. */
@Serializable
data class LayoutResult(val positions: Map<String, LayoutXY>? = null, val bands: List<GenBand>? = null, val error: String? = null)
