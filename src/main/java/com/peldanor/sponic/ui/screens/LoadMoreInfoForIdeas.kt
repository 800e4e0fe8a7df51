/*
 * Merges the regular and general idea lists into one list and hands it, together with the
 * more-info request state and auth callbacks, to loadMoreInfoStacks.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaMoreInfoClient

internal suspend fun loadMoreInfoForIdeas(
    ideaResults: MutableState<List<SpotkaIdeasClient.Idea>?>,
    ideaGeneralResults: MutableState<List<SpotkaIdeasClient.Idea>>,
    moreInfoInFlight: SnapshotStateMap<String, Boolean>,
    moreInfoAskedAt: SnapshotStateMap<String, Long>,
    moreInfoClient: SpotkaMoreInfoClient,
    authToken: String,
    refreshAuthToken: suspend () -> String,
    moreInfoStacks: SnapshotStateMap<String, List<SpotkaMoreInfoClient.Card>>,
    moreInfoOpenKey: MutableState<String?>,
) {
    // A null list counts as empty, regular ideas come before general ones, and duplicate ideas are
    // kept.
    val ideas =
        ((ideaResults.value.orEmpty()) + (ideaGeneralResults.value.orEmpty()))
    // Returning early means loadMoreInfoStacks is never called when both lists are null or empty.
    if (ideas.isEmpty()) return
    loadMoreInfoStacks(
        moreInfoInFlight,
        moreInfoAskedAt,
        moreInfoClient,
        authToken,
        refreshAuthToken,
        moreInfoStacks,
        moreInfoOpenKey,
        ideas,
    )
}
