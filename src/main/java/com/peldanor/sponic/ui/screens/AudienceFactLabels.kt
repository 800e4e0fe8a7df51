package com.peldanor.sponic.ui.screens

/** Display labels for the audience facts: party size and gender mix. */
data class AudienceFactLabels(
    val partySize: String,
    val genderMix: String,
)
