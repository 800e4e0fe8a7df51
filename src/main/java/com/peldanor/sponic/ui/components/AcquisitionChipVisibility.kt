/*
 * Holds which chips to show and whether more or fewer toggles appear.
 */
package com.peldanor.sponic.ui.components

data class AcquisitionChipVisibility<T>(
    val visible: List<T>,
    val showMore: Boolean,
    val showFewer: Boolean,
)
