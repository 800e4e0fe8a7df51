/*
 * Relays tab changes to onSelectedTabChanged, with sawInitialTab as a flag that stays true after
 * the first call.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

// Skips the first call so only later tab changes are reported.
internal fun notifySelectedTabChanged(
    onSelectedTabChanged: (Int) -> Unit,
    sawInitialTab: MutableState<Boolean>,
    selectedTab: MutableState<Int>,
) {
    if (!sawInitialTab.value) {
        sawInitialTab.value = true
    } else {
        onSelectedTabChanged(selectedTab.value)
    }
}
