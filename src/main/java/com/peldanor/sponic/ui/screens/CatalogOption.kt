/*
 * Pairs an option's value string with a fallback label string.
 */
package com.peldanor.sponic.ui.screens

internal data class CatalogOption(
    val value: String,
    val fallbackLabel: String,
)
