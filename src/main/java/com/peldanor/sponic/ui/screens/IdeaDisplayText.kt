/*
 * Flattens text onto one line, splits it at sentence ends and at pipe, slash or bullet separators,
 * and rejoins with single spaces only the pieces that contain none of the listed narration
 * phrases.
 */
package com.peldanor.sponic.ui.screens

/**
 * UI-side cleanup for user-facing text: collapses whitespace, splits the text into
 * sentences and separator-delimited parts, and drops parts containing internal Fern
 * process narration.
 */
object IdeaDisplayText {
    private val internalFernFragments = listOf(
        "you told fern",
        "you told us",
        "thanks - fern",
        "thanks — fern",
        "fern will use that",
        "we will use that"
    )

    fun cleanUserFacingText(text: String?): String {
        val normalized = text
            ?.replace('\n', ' ')
            ?.replace(Regex("\\s+"), " ")
            ?.trim()
            .orEmpty()
        if (normalized.isBlank()) return ""

        return normalized
            .split(Regex("(?<=[.!?])\\s+|[|/•]+"))
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .filterNot { fragment ->
                val lower = fragment.lowercase()
                internalFernFragments.any { lower.contains(it) }
            }
            .joinToString(" ")
            .trim()
    }
}
