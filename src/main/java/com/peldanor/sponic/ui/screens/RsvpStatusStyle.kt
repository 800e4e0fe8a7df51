package com.peldanor.sponic.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

// Label, icon and colours used to show an RSVP status.
private data class RsvpStatusStyle(
    val label: String,
    val icon: ImageVector,
    val container: Color,
    val content: Color,
)
