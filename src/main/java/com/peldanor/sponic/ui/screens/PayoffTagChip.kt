package com.peldanor.sponic.ui.screens

/** Tag shown as a selection chip. */
internal data class PayoffTagChip(
    val slug: String,
    val label: String,
    val group: String = "other",
)
