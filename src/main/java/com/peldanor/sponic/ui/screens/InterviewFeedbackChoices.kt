/*
 * Holds fixed option keys for interview feedback questions; the rating lists run from worst to
 * best.
 */
package com.peldanor.sponic.ui.screens

object InterviewFeedbackChoices {
    val overall = listOf("very_poor", "poor", "okay", "good", "excellent")
    val understanding = listOf("not_at_all", "slightly", "moderately", "very_well", "completely")
    val naturalness = listOf(
        "mechanical",
        "somewhat_mechanical",
        "mixed",
        "mostly_natural",
        "natural"
    )
    val usefulness = listOf("not_at_all", "slightly", "somewhat", "mostly", "definitely")
    val languageAdherence = listOf("not_at_all", "rarely", "sometimes", "mostly", "always")
    /**
     * The last key sits outside the five-step scale, so a key's position in this list is not a
     * rating.
     */
    val languageQuality = listOf(
        "very_poor",
        "poor",
        "okay",
        "good",
        "excellent",
        "not_enough_to_judge"
    )
    /**
     * The issue keys form an unordered set of problems rather than a scale, and end with a
     * catch-all.
     */
    val issues = listOf(
        "stopped_responding",
        "awkward_delay",
        "interrupted",
        "did_not_understand",
        "repeated_or_ignored",
        "unclear_no_clarification",
        "changed_topic",
        "wrong_or_switched_language",
        "unnatural_wording",
        "voice_changed",
        "audio_unclear",
        "interface_problem",
        "other"
    )
}
