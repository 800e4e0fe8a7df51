/*
 * Immutable row holding keys, a numeric order, a section, English and Polish text, and a flag that
 * defaults to false.
 */
package com.peldanor.sponic.model

data class ReviewedProfileRow(
    val keys: List<String>,
    val order: Double,
    val section: String,
    val english: String,
    val polish: String,
    val needsAttribute: Boolean = false,
)
