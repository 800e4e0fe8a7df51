package com.peldanor.sponic.ui.screens

/** A single gender choice. [value] is the stored id, or null for an option
 *  that carries no value. */
data class WizardGenderOption(
    val label: String,
    val value: String?,
    val unavailable: Boolean = false
)
