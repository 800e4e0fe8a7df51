/*
 * Receives total item counts from the list layout and restores a saved scroll position once the
 * count is positive, then marks the restore done.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Scrolls to the saved position once the list has items, clamping the index to the item count.
internal class RestoreListCollector(
    private val invitationsListState: LazyListState,
    private val initialListIndex: Int,
    private val initialListOffset: Int,
    private val didRestoreList: MutableState<Boolean>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val totalItems = value
        // A count of zero means nothing is laid out yet, so returning waits for a later emission.
        if (totalItems <= 0) return
        // Example: saved index 12 with 5 items scrolls to item 4, and a negative index becomes 0.
        val safeIndex = initialListIndex.coerceIn(0, (totalItems - 1).coerceAtLeast(0))
        val safeOffset = initialListOffset.coerceAtLeast(0)
        invitationsListState.scrollToItem(safeIndex, safeOffset)
        didRestoreList.value = true
    }
}
