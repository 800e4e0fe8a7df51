/*
 * Pairs a heading's lookup key with text to show as fallback.
 */
package com.peldanor.sponic.ui.screens

data class MatchListHeadingCopy(
    val key: String,
    val fallback: String,
)
