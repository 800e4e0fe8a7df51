/*
 * Wraps mintCreateDraft in a suspend entry point that passes every piece of screen state straight
 * through and fixes allowTabHopInsteadOfSpinner to true. The caller owns all the MutableState,
 * MutableIntState and MutableLongState holders. They are handed over as references, so whatever
 * mintCreateDraft writes to them is seen by any composable reading the same holders. Nothing here
 * reads, copies or resets state, and nothing runs before or after the single call, so the order of
 * steps and what happens on failure are decided entirely inside mintCreateDraft.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import kotlinx.coroutines.CoroutineScope

/** Starts the create-draft flow, leaving the tapped tab at its default. */
suspend fun runCreateDraft(
    alert: DisappearingAlertController,
    msgCreateFailed: String,
    msgSignInAgain: String,
    busyId: MutableState<String?>,
    client: SpotkaInvitationsClient,
    topBarActions: SponicaTopBarActions,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    prefs: android.content.SharedPreferences,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    loadGeneration: MutableState<Int>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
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
    copyStrings: Map<String, String>,
    matchLists: MatchListFreshness,
    matchGeneralLoadGeneration: MutableIntState,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
    selectedTab: MutableState<Int>,
    consumedFocusInvitationId: MutableState<String?>,
    pinnedCreatedInvitationId: MutableState<String?>,
    localFocusInvitationId: MutableState<String?>,
    wizardFinisher: EventWizardFinisher,
    languageEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    costEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardSession: MutableLongState,
    wizardThenInviteId: MutableState<String?>,
    profileLanguageCodes: MutableState<List<String>>,
    wizardOpenedDraft: MutableState<EventWizard.Draft?>,
    wizardDraftCache: MutableState<Map<String, EventWizard.Draft>>,
    wizardDraft: MutableState<EventWizard.Draft?>,
    wizardSteps: MutableState<List<EventWizard.Step>>,
    wizardDirectMode: MutableState<Boolean>,
    wizardSkipKeys: MutableState<Set<String>>,
    wizardStep: MutableIntState,
    wizardError: MutableState<String?>,
    wizardSaving: MutableState<Boolean>
) {
    // Every argument is passed by name, which matters because many neighbours share a type.
    // msgCreateFailed, msgSignInAgain and msgLoadFailed are all String, and busyId,
    // consumedFocusInvitationId, pinnedCreatedInvitationId, localFocusInvitationId and
    // wizardThenInviteId are all MutableState<String?>, so a positional swap would still compile.
    // The timing values rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs and
    // pollIntervalCapMs go through unchanged. allowTabHopInsteadOfSpinner = true is the only value
    // this wrapper chooses. If mintCreateDraft gains a parameter without a default, it must be
    // added both to this signature and to this call. The call is awaited, so this function
    // suspends until it finishes, and any exception it throws reaches the caller.
    mintCreateDraft(
        alert = alert,
        msgCreateFailed = msgCreateFailed,
        msgSignInAgain = msgSignInAgain,
        busyId = busyId,
        client = client,
        topBarActions = topBarActions,
        authToken = authToken,
        refreshAuthToken = refreshAuthToken,
        prefs = prefs,
        state = state,
        loadGeneration = loadGeneration,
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
        pendingDeletionIds = pendingDeletionIds,
        deletedInvitationIds = deletedInvitationIds,
        selectedTab = selectedTab,
        consumedFocusInvitationId = consumedFocusInvitationId,
        pinnedCreatedInvitationId = pinnedCreatedInvitationId,
        localFocusInvitationId = localFocusInvitationId,
        wizardFinisher = wizardFinisher,
        languageEditor = languageEditor,
        costEditor = costEditor,
        wizardTarget = wizardTarget,
        wizardSession = wizardSession,
        wizardThenInviteId = wizardThenInviteId,
        profileLanguageCodes = profileLanguageCodes,
        wizardOpenedDraft = wizardOpenedDraft,
        wizardDraftCache = wizardDraftCache,
        wizardDraft = wizardDraft,
        wizardSteps = wizardSteps,
        wizardDirectMode = wizardDirectMode,
        wizardSkipKeys = wizardSkipKeys,
        wizardStep = wizardStep,
        wizardError = wizardError,
        wizardSaving = wizardSaving,
        allowTabHopInsteadOfSpinner = true,
    )
}
