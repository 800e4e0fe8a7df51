/*
 * Records in shared Compose state that an idea is not on the calendar, keyed by its source key.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.peldanor.sponic.network.SpotkaIdeasClient

internal suspend fun markIdeaNotAdded(
    ideasAddedToCalendar: SnapshotStateMap<String, Boolean>,
    ideaSourceKey: String,
    response: SpotkaIdeasClient.ActionResponse
) {
    // This overwrites any earlier value, or adds the entry if the key is absent.
    ideasAddedToCalendar[ideaSourceKey] = false
}
