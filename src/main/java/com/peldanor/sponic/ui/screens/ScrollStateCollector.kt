/*
 * Turns scroll start and stop emissions into the shared pinning flags. A start that is not
 * programmatic marks a user scroll. A stop decides pinToLatest from whether the list is near the
 * bottom. PinToLatestCollector stays idle while userScrollInProgress is true.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Tracks user scrolling and decides whether the list should stay pinned once scrolling stops.
private class ScrollStateCollector(
    private val programmaticPin: MutableState<Boolean>,
    private val userScrollInProgress: MutableState<Boolean>,
    private val listState: LazyListState,
    private val pinToLatest: MutableState<Boolean>,
    private val initialOpenSettleUntil: MutableLongState,
) : FlowCollector<Triple<Boolean, Int, Int>> {
    override suspend fun emit(value: Triple<Boolean, Int, Int>) {
        val inProgress = value.first
        if (inProgress) {
            // A scroll that starts while programmaticPin is set is never marked as a user scroll.
            if (!programmaticPin.value) {
                userScrollInProgress.value = true
            }
        } else {
            // A stop during a programmatic pin leaves every flag unchanged.
            if (programmaticPin.value) return
            if (userScrollInProgress.value) {
                val nearBottom = listIsNearBottom(listState)
                if (!nearBottom) {
                    pinToLatest.value = false
                    // Unpinning also sets the settle deadline to 0, alongside pinToLatest becoming
                    // false.
                    initialOpenSettleUntil.longValue = 0L
                } else {
                    pinToLatest.value = true
                }
                // The user flag is cleared only on stop, so PinToLatestCollector stays paused for
                // the whole gesture.
                userScrollInProgress.value = false
            } else {
                if (!listIsNearBottom(listState)) {
                    pinToLatest.value = false
                    initialOpenSettleUntil.longValue = 0L
                } else if (!isSettleActive(initialOpenSettleUntil)) {
                    pinToLatest.value = true
                }
            }
        }
    }
}
