/*
 * Serializable record placing one person at a 2D position.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

/**
 * Lets kotlinx.serialization generate the encoder and decoder for these fields.
 */
@Serializable
data class LayoutItem(val personId: String, val posX: Double, val posY: Double)
