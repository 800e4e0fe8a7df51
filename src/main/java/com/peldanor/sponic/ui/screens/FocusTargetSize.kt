/*
 * Suspends a coroutine until a size is recorded for a given id in a Compose snapshot map, then
 * returns that size.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.flow.first

/**
 * Suspends until [focusTargetSizes] holds a size for [id] and returns it.
 */
internal suspend fun awaitFocusTargetSize(
    focusTargetSizes: SnapshotStateMap<String, IntSize>,
    id: String
): IntSize? {
    // snapshotFlow re-reads the entry whenever the map changes, and first returns the first
    // non-null size; if none is ever recorded, it waits until cancelled.
    return snapshotFlow { focusTargetSizes[id] }.first { it != null }
}
