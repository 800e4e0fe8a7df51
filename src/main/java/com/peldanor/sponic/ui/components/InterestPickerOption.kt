/*
 * Holds one pickable topic: the slug that keys it in pick sets, its display label and its family.
 */
package com.peldanor.sponic.ui.components

data class InterestPickerOption(
    val slug: String,
    val label: String,
    val family: String,
)
