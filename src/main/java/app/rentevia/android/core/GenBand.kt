package app.rentevia.android.core

import kotlinx.serialization.Serializable

/** A generation band: vertical slice in model space plus its generation range. */
@Serializable
data class GenBand(val y0: Double, val y1: Double, val from: Int, val to: Int)
