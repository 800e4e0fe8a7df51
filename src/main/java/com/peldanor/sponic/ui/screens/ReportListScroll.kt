/*
 * After the saved position has been restored, streams the list's first visible item index and
 * offset to onListScrollChanged through ListScrollCollector.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

internal suspend fun reportListScroll(
    didRestoreList: MutableState<Boolean>,
    invitationsListState: LazyListState,
    onListScrollChanged: (Int, Int) -> Unit,
    selectedTab: MutableState<Int>,
) {
    // If the restore is not done, nothing is collected; reporting needs another call after
    // didRestoreList becomes true.
    if (!didRestoreList.value) return
    snapshotFlow {
        invitationsListState.firstVisibleItemIndex to invitationsListState.firstVisibleItemScrollOffset
    }
        .collect(
            ListScrollCollector(
                onListScrollChanged = onListScrollChanged,
                selectedTab = selectedTab,
            ),
        )
}
