package com.peldanor.sponic.ui.screens

/** Tag chips grouped under a label. */
internal data class PayoffTagChipGroup(
    val group: String,
    val label: String,
    val tags: List<PayoffTagChip>,
)
