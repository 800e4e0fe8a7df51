package com.peldanor.sponic.network

/**
 * Chip option offered for a [SignalGap].
 *
 * @property slug Category identifier; empty string by default.
 * @property label Short label for the chip text.
 * @property copy_key String-table key for the localized snippet of this slug.
 * @property category_group Grouping of the category.
 */
data class SignalGapChipOption(
    val slug: String = "",
    val label: String? = null,
    val copy_key: String? = null,
    val category_group: String? = null,
)
