/*
 * Receives pairs of first visible item index and scroll offset from the snapshot flow in
 * reportListScroll.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Reports scroll positions only while the first tab is shown.
internal class ListScrollCollector(
    private val onListScrollChanged: (Int, Int) -> Unit,
    private val selectedTab: MutableState<Int>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val scroll = value
        val idx = scroll.first
        val offset = scroll.second
        // The tab is read at each emission, so a pair that arrives while tab 1 or 2 is showing is
        // dropped.
        if (selectedTab.value == 0) {
            onListScrollChanged(idx, offset)
        }
    }
}
