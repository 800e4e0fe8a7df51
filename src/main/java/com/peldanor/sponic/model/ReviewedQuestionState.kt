/*
 * Immutable state for one question id; every other field has a default, and nextRank's default of
 * Int.MAX_VALUE compares greater than any rank that is set.
 */
package com.peldanor.sponic.model

data class ReviewedQuestionState(
    val id: String,
    val knownness: String = "",
    val declined: Boolean = false,
    val values: List<String> = emptyList(),
    val summary: String = "",
    val weight: Double? = null,
    val nextRank: Int = Int.MAX_VALUE,
)
