package com.peldanor.sponic.ui.screens

/**
 * The Hero test-shot brief (activity / headcount / place / attire /
 * scene-mood).
 */
internal data class SavedHeroBrief(
    val activity: String,
    val headcount: Int,
    val place: String,
    val attire: String,
    val sceneMood: String,
)
