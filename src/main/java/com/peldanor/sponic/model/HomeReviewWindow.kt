/*
 * A weekly or single-date time window, with its clock times held as strings.
 */
package com.peldanor.sponic.model

internal data class HomeReviewWindow(
    val dow: Int,
    val start: String,
    val end: String,
    val date: String? = null,
)
