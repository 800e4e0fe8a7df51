/*
 * Wraps the screen's ideas and invitations state into one suspending callback. The callback takes
 * custom interest text and returns either an error message or null. A call first saves the text
 * through persistCustomInterest, using the current auth token and optional refresher. If that
 * reports a failure, the call stops there and returns the message. On success it clears both state
 * caches held in the shared preferences, then reloads ideas without forcing a hard refresh and
 * invitations with one. The constructor only keeps references, so the loaders write straight into
 * the MutableState objects owned by the caller.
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
 * Saves a custom interest, then clears the cached states and reloads ideas and invitations.
 * Returns the failure message, or null on success.
 */
internal class InvitationsScreenPersistInterestAndLoad(
    private val copyStrings: Map<String, String>,
    private val authToken: String,
    private val refreshAuthToken: suspend () -> String?,
    private val prefs: SharedPreferences,
    private val topBarActions: SponicaTopBarActions,
    private val pendingInterestsSearchIdeas: Boolean,
    private val onConsumePendingInterestsSearchIdeas: () -> Unit,
    private val pendingAutoSearchIdeas: Boolean,
    private val onConsumePendingAutoSearchIdeas: () -> Unit,
    private val msgIdeasLoadSignIn: String,
    private val ideasLoadGeneration: MutableState<Int>,
    private val ideasState: MutableState<SpotkaIdeasClient.ListResponse?>,
    private val ideasLoading: MutableState<Boolean>,
    private val ideasRefreshing: MutableState<Boolean>,
    private val ideasError: MutableState<String?>,
    private val ideasBetaGated: MutableState<Boolean>,
    private val ideasClient: SpotkaIdeasClient,
    private val ideasSearching: MutableState<Boolean>,
    private val ideasRankPending: MutableState<Boolean>,
    private val loadGeneration: MutableState<Int>,
    private val state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val rankingSpinnerBudgetMs: Long,
    private val pollIntervalStartMs: Long,
    private val pollBudgetMs: Long,
    private val pollIntervalCapMs: Long,
    private val scope: CoroutineScope,
    private val msgLoadFailed: String,
    private val rankingPollExhausted: MutableState<Boolean>,
    private val matchGeneralLoaded: MutableState<Boolean>,
    private val matchGeneralError: MutableState<String?>,
    private val matchGeneralLoading: MutableState<Boolean>,
    private val matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    private val matchLists: MatchListFreshness,
    private val matchGeneralLoadGeneration: MutableIntState,
    private val client: SpotkaInvitationsClient,
    private val pendingDeletionIds: MutableState<Set<String>>,
    private val deletedInvitationIds: MutableState<Set<String>>,
) : suspend (String) -> String? {
    // Because the class is itself a suspend (String) -> String? function type, an instance can be
    // passed directly wherever that callback type is expected; the text goes to
    // persistCustomInterest unchanged.
    override suspend operator fun invoke(text: String): String? {
        // persistCustomInterest decides success: null means the interest was saved, and any other
        // value is the message handed back to the caller.
        val failure = persistCustomInterest(text, copyStrings, authToken, refreshAuthToken)
        // The early return leaves both caches and all screen state untouched, so a failed save
        // keeps the lists that were already shown.
        if (failure != null) return failure
        // The caches are cleared only after a successful save, and both are cleared before either
        // reload is started.
        SpotkaIdeasStateCache.clearAll(prefs)
        SpotkaInvitationsStateCache.clearAll(prefs)
        // Ideas are reloaded first, with forceHardRefresh false. The pending search flags and
        // their consume callbacks are the values captured when this object was built, not values
        // reread at call time.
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
        // Only the invitations reload forces a hard refresh. It receives the ranking spinner
        // budget and the poll start, cap and budget timings in milliseconds, plus the coroutine
        // scope and both deletion id sets.
        load(
            loadGeneration = loadGeneration,
            stateResponse = state,
            loading = loading,
            refreshing = refreshing,
            error = error,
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
            silent = false,
        )
        // failure is always null at this point, so a successful save always returns null.
        return failure
    }
}
