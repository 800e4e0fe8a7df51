/*
 * Polls loadIdeas on a fixed delay while ideasRankPending is set, inside a try/finally that resets
 * that flag. After each load, three exits are checked in order: a non-null ideasError, the Watch
 * reporting on the current ideas, and then the deadline. The caller must set the flag before
 * starting this effect, or nothing runs.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import kotlinx.coroutines.delay

// Re-reads the ideas list while a re-rank is pending, bounded to ~2 minutes
// on a 6s cadence. Stops as soon as a load fails or the watch reports the
// list it has been tracking; always clears the pending flag on exit.
internal suspend fun ideasRankPollEffect(
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    pendingInterestsSearchIdeas: Boolean,
    onConsumePendingInterestsSearchIdeas: () -> Unit,
    pendingAutoSearchIdeas: Boolean,
    onConsumePendingAutoSearchIdeas: () -> Unit,
    copyStrings: Map<String, String>,
    msgIdeasLoadSignIn: String,
    ideasLoadGeneration: MutableState<Int>,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    ideasLoading: MutableState<Boolean>,
    ideasRefreshing: MutableState<Boolean>,
    ideasError: MutableState<String?>,
    ideasBetaGated: MutableState<Boolean>,
    ideasClient: SpotkaIdeasClient,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    ideasSearching: MutableState<Boolean>,
    ideasRankPending: MutableState<Boolean>,
) {
    // Returning here skips the finally block, which is fine because the flag is already false.
    if (!ideasRankPending.value) return

    // A new Watch is made on every run, so tracking starts over whenever the effect is relaunched.
    val watch = IdeasRankPoll.Watch()
    // 120_000 ms is two minutes; if loads return instantly, reads happen at 6s, 12s, up to 120s,
    // which is about 20 reads.
    val deadline = System.currentTimeMillis() + 120_000L
    try {
        if (System.currentTimeMillis() >= deadline) return

        // First read after 6s, then every 6s, until the watch reports,
        // a load fails, or the ~2-minute bound passes.
        delay(6_000L)
        while (true) {
            // The pending-search Booleans are captured once, so every pass sees their starting
            // values even after the consume callbacks run; unlike the hydrate call, this one
            // passes allowAutoSearchGate = false.
            loadIdeas(
                prefs = prefs,
                topBarActions = topBarActions,
                pendingInterestsSearchIdeas = pendingInterestsSearchIdeas,
                onConsumePendingInterestsSearchIdeas = onConsumePendingInterestsSearchIdeas,
                pendingAutoSearchIdeas = pendingAutoSearchIdeas,
                onConsumePendingAutoSearchIdeas = onConsumePendingAutoSearchIdeas,
                copyStrings = copyStrings,
                msgIdeasLoadSignIn = msgIdeasLoadSignIn,
                ideasLoadGeneration = ideasLoadGeneration,
                ideasState = ideasState,
                ideasLoading = ideasLoading,
                ideasRefreshing = ideasRefreshing,
                ideasError = ideasError,
                ideasBetaGated = ideasBetaGated,
                ideasClient = ideasClient,
                authToken = authToken,
                refreshAuthToken = refreshAuthToken,
                ideasSearching = ideasSearching,
                ideasRankPending = ideasRankPending,
                allowAutoSearchGate = false,
            )

            if (ideasError.value != null) break
            if (watch.observe(ideasState.value?.ideas)) break
            // This check comes after the load, so the last read can end past the two minutes by
            // the length of one load.
            if (System.currentTimeMillis() >= deadline) break

            delay(6_000L)
        }
    } finally {
        // This also runs when delay throws on cancellation, so a cancelled effect never leaves the
        // flag set.
        ideasRankPending.value = false
    }
}
