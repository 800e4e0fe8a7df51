/*
 * Forwards an open-invitation request for one idea to openExistingInvitationForIdeaSource. It
 * passes along the screen's state holders, polling timings, network clients, auth token and
 * refresher, preferences and wizard state without reading or changing any of them. Control goes
 * straight through: the function suspends until the callee finishes and returns its Boolean
 * untouched, so all loading, polling, focus and wizard behaviour lives in the callee. The
 * MutableState, MutableIntState and MutableLongState objects are passed as references, so whatever
 * the callee writes into them is what the caller's composables see afterward.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.SponicaTopBarActions

import kotlinx.coroutines.CoroutineScope

/**
 * Hands the screen's state over to [openExistingInvitationForIdeaSource] for the given idea
 * and returns its result.
 */
suspend fun openExistingInvitationForIdea(
    idea: SpotkaIdeasClient.Idea,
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
    client: SpotkaInvitationsClient,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
    selectedTab: MutableState<Int>,
    consumedFocusInvitationId: MutableState<String?>,
    pinnedCreatedInvitationId: MutableState<String?>,
    localFocusInvitationId: MutableState<String?>,
    wizardFinisher: EventWizardFinisher?,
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
    wizardSaving: MutableState<Boolean>,
) : Boolean {
    // Every argument is passed by name, so the order here need not match the callee's parameter
    // list, and passing idea last changes nothing. rankingSpinnerBudgetMs, pollIntervalStartMs,
    // pollBudgetMs and pollIntervalCapMs go through exactly as received, with no check on range or
    // order, so any limits on them belong to the callee. authToken is a plain String fixed at call
    // time, while refreshAuthToken is handed over uncalled for the callee to invoke. If the callee
    // gains a required parameter or renames one, this call stops compiling until it is matched
    // here.
    return openExistingInvitationForIdeaSource(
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
        client = client,
        authToken = authToken,
        refreshAuthToken = refreshAuthToken,
        prefs = prefs,
        topBarActions = topBarActions,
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
        idea = idea,
    )
}
