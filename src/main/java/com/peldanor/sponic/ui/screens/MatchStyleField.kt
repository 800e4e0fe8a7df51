/*
 * One match-style field: key, fallback label and its selectable options.
 */
package com.peldanor.sponic.ui.screens

internal data class MatchStyleField(
    val key: String,
    val fallbackLabel: String,
    val options: List<MatchStyleOption>,
)
