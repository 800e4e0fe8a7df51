package com.peldanor.sponic.ui.screens

import androidx.compose.ui.graphics.Color

/** A pickable hero image style: its id, a human label, and swatch colors previewing it. */
private data class HeroStyleOption(
    val id: String,
    val label: String,
    val swatch: List<Color>,
)
