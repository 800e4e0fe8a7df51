/*
 * Marks one invitation's hero as regenerating and starts a full invitation reload once a mutation
 * finishes. It acts as a suspending callback that takes the mutation data. On each call it first
 * writes the invitation, copied with status "generating", into the shared hero editor state and
 * clears the editor error. It then starts the reload on the given scope. The reload writes into
 * the same state holders, generation counters and match-list state that the screen reads, so the
 * screen picks up the new data without any extra wiring.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The constructor takes every state holder, polling timing and string that loadInvitations needs,
 * and forwards them unchanged. Because the class implements a suspend function type, it can be
 * passed anywhere a suspend (MutationData) -> Unit callback is expected.
 */
internal class HeroRegenerateHandler(
    private val invitation: SpotkaInvitationsClient.Invitation,
    private val scope: CoroutineScope,
    private val heroEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val heroEditorError: MutableState<String?>,
    private val loadGeneration: MutableState<Int>,
    private val state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val rankingSpinnerBudgetMs: Long,
    private val pollIntervalStartMs: Long,
    private val pollBudgetMs: Long,
    private val pollIntervalCapMs: Long,
    private val msgLoadFailed: String,
    private val rankingPollExhausted: MutableState<Boolean>,
    private val matchGeneralLoaded: MutableState<Boolean>,
    private val matchGeneralError: MutableState<String?>,
    private val matchGeneralLoading: MutableState<Boolean>,
    private val matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    private val copyStrings: Map<String, String>,
    private val matchLists: MatchListFreshness,
    private val matchGeneralLoadGeneration: MutableIntState,
    private val client: SpotkaInvitationsClient,
    private val authToken: String,
    private val refreshAuthToken: (suspend () -> String?)?,
    private val prefs: SharedPreferences,
    private val topBarActions: SponicaTopBarActions,
    private val pendingDeletionIds: MutableState<Set<String>>,
    private val deletedInvitationIds: MutableState<Set<String>>
) : suspend (SpotkaInvitationsClient.MutationData) -> Unit {
    // The editor state is set before the reload starts, so the hero shows "generating" even if the
    // reload is slow or fails.
    override suspend fun invoke(data: SpotkaInvitationsClient.MutationData) {
        // Show the hero as regenerating, then reload the invitations in the background.
        heroEditor.value = invitation.copy(
            status = "generating"
        )
        // The old error is cleared here so an earlier failure is not shown next to the new
        // generating status.
        heroEditorError.value = null
        // Because the reload runs in a launched coroutine, invoke returns right after the two
        // state writes. The reload is cancelled along with the scope.
        scope.launch {
            // The reload passes silent = false and both deletion-id sets. This keeps the deletion
            // state that the screen's other loads use.
            loadInvitations(
                authToken = authToken,
                refreshAuthToken = refreshAuthToken,
                prefs = prefs,
                topBarActions = topBarActions,
                client = client,
                state = state,
                loading = loading,
                refreshing = refreshing,
                error = error,
                copyStrings = copyStrings,
                msgLoadFailed = msgLoadFailed,
                rankingSpinnerBudgetMs = rankingSpinnerBudgetMs,
                pollIntervalStartMs = pollIntervalStartMs,
                pollIntervalCapMs = pollIntervalCapMs,
                pollBudgetMs = pollBudgetMs,
                loadGeneration = loadGeneration,
                scope = scope,
                deletedInvitationIds = deletedInvitationIds,
                pendingDeletionIds = pendingDeletionIds,
                rankingPollExhausted = rankingPollExhausted,
                matchGeneralLoaded = matchGeneralLoaded,
                matchGeneralLoading = matchGeneralLoading,
                matchGeneralResults = matchGeneralResults,
                matchGeneralError = matchGeneralError,
                matchLists = matchLists,
                matchGeneralLoadGeneration = matchGeneralLoadGeneration,
                silent = false
            )
        }
    }
}
