/*
 * Marks an idea as added in the shared calendar map, so composables reading that key can update.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.peldanor.sponic.network.SpotkaIdeasClient

internal suspend fun markIdeaAdded(
    ideasAddedToCalendar: SnapshotStateMap<String, Boolean>,
    ideaSourceKey: String,
    response: SpotkaIdeasClient.CalendarResponse
) {
    // Writing true replaces any earlier false for the same key.
    ideasAddedToCalendar[ideaSourceKey] = true
}
