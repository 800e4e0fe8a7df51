/*
 * Pairs an option's value string with a fallback label string.
 */
package com.peldanor.sponic.ui.screens

private data class CatalogOption(
    val value: String,
    val fallbackLabel: String,
)
