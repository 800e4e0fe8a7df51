/*
 * Runs a full, non-silent invitations load by forwarding every argument to invitationsScreenLoad
 * with silent fixed to false. The wrapper holds no state and adds no logic. The generation
 * counters, loading and refreshing flags, ranking poll timings and match-list holders all belong
 * to the caller and are updated by the shared loader.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaInvitationsClient.Match
import com.peldanor.sponic.network.SpotkaInvitationsClient.StateResponse
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import kotlinx.coroutines.CoroutineScope

/**
 * The four ranking Long arguments are passed through unchanged, with no range checks here.
 */
suspend fun reloadInvitations(
    loadGeneration: MutableState<Int>,
    stateState: MutableState<SpotkaInvitationsClient.StateResponse?>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    rankingSpinnerBudgetMs: Long,
    rankingPollIntervalStartMs: Long,
    rankingPollBudgetMs: Long,
    rankingPollIntervalCapMs: Long,
    scope: CoroutineScope,
    msgLoadFailed: String,
    rankingPollExhausted: MutableState<Boolean>,
    matchGeneralListLoaded: MutableState<Boolean>,
    matchGeneralError: MutableState<String?>,
    matchGeneralLoading: MutableState<Boolean>,
    matchGeneralResults: MutableState<List<Match>>,
    copy: Map<String, String>,
    matchLists: MatchListFreshness,
    matchGeneralLoadGeneration: MutableIntState,
    client: SpotkaInvitationsClient,
    token: String,
    refreshSession: suspend () -> String?,
    uxPrefs: SharedPreferences,
    sync: SponicaTopBarActions,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
) {
    // Arguments are positional, so their order must match invitationsScreenLoad's parameters
    // exactly. Swapping two of the same type, such as the MutableState<Boolean> flags or the Long
    // timings, would still compile but would send the values to the wrong parameters.
    invitationsScreenLoad(
        loadGeneration,
        stateState,
        loading,
        refreshing,
        error,
        rankingSpinnerBudgetMs,
        rankingPollIntervalStartMs,
        rankingPollBudgetMs,
        rankingPollIntervalCapMs,
        scope,
        msgLoadFailed,
        rankingPollExhausted,
        matchGeneralListLoaded,
        matchGeneralError,
        matchGeneralLoading,
        matchGeneralResults,
        copy,
        matchLists,
        matchGeneralLoadGeneration,
        client,
        token,
        refreshSession,
        uxPrefs,
        sync,
        pendingDeletionIds,
        deletedInvitationIds,
        silent = false,
    )
}
