/*
 * Holds a card's author details, pending CR id, reviewers and history for kotlinx serialization;
 * each field has a default, so absent keys still decode.
 */
package app.rentevia.android.core

import kotlinx.serialization.Serializable

@Serializable
data class CardHistory(
    val authorName: String? = null,
    val authorSex: String? = null,
    val pendingCrId: String? = null,
    val reviewers: List<CrReviewer> = emptyList(),
    val history: List<CardChange> = emptyList(),
)
