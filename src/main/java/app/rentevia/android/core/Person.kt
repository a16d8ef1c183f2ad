/*
 * Holds one person record for kotlinx.serialization, where only id and displayName are required
 * and every other property defaults to null, so input that lacks those keys still decodes.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

/**
 * The flags are nullable Booleans, so null, meaning the value was absent, stays distinct from an
 * explicit false.
 */
@Serializable
data class Person(
    val id: String,
    val displayName: String,
    val givenName: String? = null,
    val patronymic: String? = null,
    val showPatronymic: Boolean? = null,
    val sex: String? = null,
    val posX: Double? = null,
    val posY: Double? = null,
    val isRoot: Boolean? = null,
    val isAlive: Boolean? = null,
    val birth: DateValue? = null,
    val death: DateValue? = null,
    val mainPhotoUrl: String? = null,
    val crStatus: String? = null,
    val crId: String? = null,
    val crInvolved: Boolean? = null,
    val claimed: Boolean? = null,
    val editNeedsReview: Boolean? = null,
    val inviteStatus: String? = null,
    val canDelete: Boolean? = null,
    val canResetInvite: Boolean? = null,
    val updatedAt: String? = null,
    val surnames: List<String>? = null,
    val notes: String? = null
)
