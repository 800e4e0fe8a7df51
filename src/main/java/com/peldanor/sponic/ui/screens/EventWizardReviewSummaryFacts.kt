package com.peldanor.sponic.ui.screens

/**
 * The description and cost line shown in the event wizard's review summary.
 */
internal data class EventWizardReviewSummaryFacts(
    val description: String,
    val cost: String,
)
