/*
 * Restores the invitations list's saved scroll position, only while tab 0 is selected and no
 * restore has happened yet. It watches the layout's total item count through snapshotFlow and
 * hands each count to RestoreListCollector, which scrolls and sets didRestoreList.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

internal suspend fun restoreListPosition(
    initialListIndex: Int,
    initialListOffset: Int,
    didRestoreList: MutableState<Boolean>,
    selectedTab: MutableState<Int>,
    invitationsListState: LazyListState,
) {
    if (!didRestoreList.value && selectedTab.value == 0) {
        // A saved index and offset of zero or less need no scroll, so the restore is marked done
        // at once.
        if (initialListIndex <= 0 && initialListOffset <= 0) {
            didRestoreList.value = true
        } else {
            snapshotFlow { invitationsListState.layoutInfo.totalItemsCount }
                .collect(
                    RestoreListCollector(
                        invitationsListState = invitationsListState,
                        initialListIndex = initialListIndex,
                        initialListOffset = initialListOffset,
                        didRestoreList = didRestoreList,
                    ),
                )
        }
    }
}
