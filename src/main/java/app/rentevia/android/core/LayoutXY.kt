package app.rentevia.android.core

import kotlinx.serialization.Serializable

/** Позиция узла на полотне. */
@Serializable
data class LayoutXY(val x: Double, val y: Double)
