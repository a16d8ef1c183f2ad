package app.rentevia.android.core

import kotlinx.serialization.Serializable

// Data for creating a union — `type` defaults to "marriage".
@Serializable
data class UnionCreate(
    val partnerAId: String,
    val partnerBId: String,
    val type: String = "marriage"
)
