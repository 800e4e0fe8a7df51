/*
 * Forwards a "more info" stack refresh for one key to refreshMoreInfoStack, passing every argument
 * through unchanged by name. The snapshot maps and mutable states are passed by reference, so any
 * writes made to them during the refresh are seen by Compose readers of that state.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.peldanor.sponic.network.SpotkaMoreInfoClient
import kotlinx.coroutines.CoroutineScope

/**
 * Being suspend, it returns only when refreshMoreInfoStack itself returns. Any exception from that
 * call propagates to the caller.
 */
internal suspend fun refreshMoreInfoStackForKey(
    key: String,
    scope: CoroutineScope,
    moreInfoAskedAt: SnapshotStateMap<String, Long>,
    moreInfoStacks: SnapshotStateMap<String, List<SpotkaMoreInfoClient.Card>>,
    prefs: SharedPreferences,
    moreInfoDistanceSeq: MutableIntState,
    moreInfoDistance: MutableState<Pair<String, SpotkaMoreInfoClient.DistanceContext?>?>,
    moreInfoClient: SpotkaMoreInfoClient,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    moreInfoOpenKey: MutableState<String?>
) {
    // Named arguments make the order free, so moving key to the end here has no effect on the
    // call.
    refreshMoreInfoStack(
        scope = scope,
        moreInfoAskedAt = moreInfoAskedAt,
        moreInfoStacks = moreInfoStacks,
        prefs = prefs,
        moreInfoDistanceSeq = moreInfoDistanceSeq,
        moreInfoDistance = moreInfoDistance,
        moreInfoClient = moreInfoClient,
        authToken = authToken,
        refreshAuthToken = refreshAuthToken,
        moreInfoOpenKey = moreInfoOpenKey,
        key = key
    )
}
