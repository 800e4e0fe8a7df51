package com.peldanor.sponic.ui.screens

/** One entry in the gender picker. */
private data class GenderOption(
    val label: String,
    /** Wire value for this option, or null when it has none. */
    val value: String?,
    /** True when the option is shown but cannot be chosen. */
    val unavailable: Boolean = false,
)
