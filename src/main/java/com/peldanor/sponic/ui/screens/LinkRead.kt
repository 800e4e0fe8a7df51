package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.model.OnboardingLinks

/** State of a screen's URL ingestion. */
internal data class LinkRead(
    val key: String,
    val status: String,
    val suggestions: OnboardingLinks.Suggestions? = null,
    val applied: Set<String> = emptySet(),
    val shown: Set<String> = emptySet(),
)
