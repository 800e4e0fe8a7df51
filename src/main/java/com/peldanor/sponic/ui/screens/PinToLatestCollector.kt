/*
 * Re-checks pinning each time the collected flow emits; the triple's values are never read, so an
 * emission only triggers the check. It shares its flags with ScrollStateCollector and can either
 * scroll to the latest item or switch pinning off.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Keeps the list pinned to the latest message while content changes, unless the user is scrolling.
private class PinToLatestCollector(
    private val listState: LazyListState,
    private val pinToLatest: MutableState<Boolean>,
    private val programmaticPin: MutableState<Boolean>,
    private val userScrollInProgress: MutableState<Boolean>,
    private val initialOpenSettleUntil: MutableLongState,
    private val composerFocused: MutableState<Boolean>,
) : FlowCollector<Triple<Int, Int, Int>> {
    override suspend fun emit(value: Triple<Int, Int, Int>) {
        // The check runs only when pinning is on, no programmatic pin is running, and neither the
        // tracked user flag nor the list itself reports scrolling.
        if (pinToLatest.value && !programmaticPin.value && !userScrollInProgress.value && !listState.isScrollInProgress) {
            val settle = isSettleActive(initialOpenSettleUntil)
            val nearBottom = listIsNearBottom(listState)
            if (!MessageThreadScrollPolicy.shouldPinToLatest(pinToLatest.value, settle, nearBottom, composerFocused.value)) {
                // Pinning is switched off only when the list is away from the bottom and the
                // settle window has ended; otherwise this emission is just skipped.
                if (!nearBottom && !settle) {
                    pinToLatest.value = false
                }
                return
            }
            // programmaticPin is handed over here, and ScrollStateCollector skips scroll emissions
            // while that flag is set.
            pinListToLatest(listState, programmaticPin, false)
        }
    }
}
