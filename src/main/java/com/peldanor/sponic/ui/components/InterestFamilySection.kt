/*
 * Pairs a family name with the picker options listed under it.
 */
package com.peldanor.sponic.ui.components

data class InterestFamilySection(
    val family: String,
    val options: List<InterestPickerOption>,
)
