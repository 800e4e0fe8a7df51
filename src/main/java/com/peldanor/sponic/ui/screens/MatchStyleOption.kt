/*
 * One selectable option, holding a value of any type plus fallback label.
 */
package com.peldanor.sponic.ui.screens

internal data class MatchStyleOption(
    val value: Any,
    val fallbackLabel: String,
)
