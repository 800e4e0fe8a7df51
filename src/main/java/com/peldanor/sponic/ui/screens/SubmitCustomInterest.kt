/*
 * Saves a user's free-text interest and, only when the save succeeds, resets the locally cached
 * Spotka ideas and invitations state before reloading both lists into the caller's Compose state
 * holders. Control runs in a fixed order: persist, bail out on error, clear both caches, load
 * ideas, then load invitations. The caller owns every MutableState passed in, and the two loaders
 * write into them, so the screen's ideas, invitations and general-match state all change through
 * this one call. The same auth token and refresh callback are handed to the save and to both
 * loads.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaIdeasStateCache
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaInvitationsStateCache
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.components.persistCustomInterest

import kotlinx.coroutines.CoroutineScope

/**
 * Persists a custom interest, clears cached Spotka state, then reloads ideas and invitations.
 * Returns null on success or an error string on failure.
 */
@Suppress("LongParameterList")
internal suspend fun submitCustomInterest(
    text: String,
    copyStrings: Map<String, String>,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    pendingInterestsSearchIdeas: Boolean,
    onConsumePendingInterestsSearchIdeas: () -> Unit,
    pendingAutoSearchIdeas: Boolean,
    onConsumePendingAutoSearchIdeas: () -> Unit,
    msgIdeasLoadSignIn: String,
    ideasLoadGeneration: MutableState<Int>,
    ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    ideasLoading: MutableState<Boolean>,
    ideasRefreshing: MutableState<Boolean>,
    ideasError: MutableState<String?>,
    ideasBetaGated: MutableState<Boolean>,
    ideasClient: SpotkaIdeasClient,
    ideasSearching: MutableState<Boolean>,
    ideasRankPending: MutableState<Boolean>,
    loadGeneration: MutableState<Int>,
    invitationsState: MutableState<SpotkaInvitationsClient.StateResponse?>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    errorState: MutableState<String?>,
    rankingSpinnerBudgetMs: Long,
    pollIntervalStartMs: Long,
    pollBudgetMs: Long,
    pollIntervalCapMs: Long,
    scope: CoroutineScope,
    msgLoadFailed: String,
    rankingPollExhausted: MutableState<Boolean>,
    matchGeneralLoaded: MutableState<Boolean>,
    matchGeneralError: MutableState<String?>,
    matchGeneralLoading: MutableState<Boolean>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    matchLists: MatchListFreshness,
    matchGeneralLoadGeneration: MutableIntState,
    client: SpotkaInvitationsClient,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
): String? {
    // The save goes first so that nothing local is cleared or reloaded unless the new interest was
    // accepted; persistCustomInterest signals failure with a non-null string.
    val saveError = persistCustomInterest(
        text = text,
        copyStrings = copyStrings,
        authToken = authToken,
        refreshAuthToken = refreshAuthToken,
    )
    // On a failed save this returns before any cache or state is touched, so the screen keeps
    // showing the lists it already had and the caller gets the error text to display.
    if (saveError != null) return saveError
    // Both caches are cleared through the same prefs before either loader receives prefs, so
    // neither reload starts from cache entries written before the new interest existed.
    SpotkaIdeasStateCache.clearAll(prefs)
    SpotkaInvitationsStateCache.clearAll(prefs)
    // Ideas reload with forceHardRefresh false, relying on the just-cleared cache rather than a forced
    // refresh; the pending search flags and their consume callbacks pass through unchanged so
    // loadIdeas decides whether to act on them.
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
        forceHardRefresh = false,
    )
    // Invitations reload second, not silently; the polling interval,
    // budget and cap values and the spinner budget are forwarded as given for load to use.
    load(
        loadGeneration = loadGeneration,
        stateResponse = invitationsState,
        loading = loading,
        refreshing = refreshing,
        error = errorState,
        rankingSpinnerBudgetMs = rankingSpinnerBudgetMs,
        pollIntervalStartMs = pollIntervalStartMs,
        pollBudgetMs = pollBudgetMs,
        pollIntervalCapMs = pollIntervalCapMs,
        scope = scope,
        msgLoadFailed = msgLoadFailed,
        rankingPollExhausted = rankingPollExhausted,
        matchGeneralLoaded = matchGeneralLoaded,
        matchGeneralError = matchGeneralError,
        matchGeneralLoading = matchGeneralLoading,
        matchGeneralResults = matchGeneralResults,
        copyStrings = copyStrings,
        matchLists = matchLists,
        matchGeneralLoadGeneration = matchGeneralLoadGeneration,
        client = client,
        authToken = authToken,
        refreshAuthToken = refreshAuthToken,
        prefs = prefs,
        topBarActions = topBarActions,
        pendingDeletionIds = pendingDeletionIds,
        deletedInvitationIds = deletedInvitationIds,
    )
    // Reaching this line means the guard above did not return, so saveError is always null here
    // and the caller reads that as success.
    return saveError
}
