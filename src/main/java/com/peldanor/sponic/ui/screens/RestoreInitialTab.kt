/*
 * Applies the requested starting tab, clamped so 5 becomes 2 and -1 becomes 0.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

internal fun restoreInitialTab(
    initialTab: Int,
    selectedTab: MutableState<Int>,
) {
    val requested = initialTab.coerceIn(0, 2)
    if (selectedTab.value != requested) {
        selectedTab.value = requested
    }
}
