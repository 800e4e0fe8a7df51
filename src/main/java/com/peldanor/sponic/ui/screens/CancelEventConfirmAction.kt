/*
 * Handles the confirm step for cancelling an event invitation. It reads the id and version of the
 * invitation the confirm modal was opened for, dismisses that modal, and hands a cancel request
 * for that id and version to invitationsScreenMutate. Only currentInvitation, cancelEventConfirm
 * and client are used directly here. Every other parameter is forwarded by name unchanged, so the
 * screen's state holders, messages, polling timings and wizard state reach the shared mutate path
 * exactly as the caller holds them. The function suspends for as long as invitationsScreenMutate
 * does, so it must run inside a coroutine.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions

import kotlinx.coroutines.CoroutineScope

/**
 * The "Yes, cancel the event" confirm-modal action: closes the confirm modal and
 * runs the cancel request for the invitation through the shared mutate flow.
 */
internal suspend fun cancelEventConfirmAction(
    currentInvitation: SpotkaInvitationsClient.Invitation,
    cancelEventConfirm: MutableState<SpotkaInvitationsClient.Invitation?>,
    client: SpotkaInvitationsClient,
    currentMatchLists: MatchListFreshness,
    alert: DisappearingAlertController,
    edits: SnapshotStateMap<String, String>,
    localFeedback: SnapshotStateMap<String, String>,
    msgCostNotEditable: String,
    msgCostLocked: String,
    localCopy: Map<String, String>,
    msgSignInAgain: String,
    busyId: MutableState<String?>,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    deletedInvitationIds: MutableState<Set<String>>,
    pendingDeletionIds: MutableState<Set<String>>,
    consumedFocusInvitationId: MutableState<String?>,
    localFocusInvitationId: MutableState<String?>,
    selectedTab: MutableState<Int>,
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
    matchGeneralLoadGeneration: MutableIntState,
    unpublishBlocked: MutableState<UnpublishBlockedTarget?>,
    costEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardFinisher: EventWizardFinisher,
    languageEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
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
) {
    // The target comes from the currentInvitation parameter rather than from cancelEventConfirm.
    // Clearing that state below therefore does not lose which invitation is being cancelled.
    val id = currentInvitation.id
    // The version is taken from the same invitation object as the id, so the request pairs the id
    // with the version the user saw when confirming.
    val version = currentInvitation.version
    // Clearing the confirm state comes before the suspending call. As a result, the modal is
    // dismissed when the mutate flow starts, not after it returns.
    cancelEventConfirm.value = null

    // The parameter is named matchLists here but receives currentMatchLists. The request argument
    // is evaluated before invitationsScreenMutate is entered, so cancelEventRequest is built from
    // the id and version read above. The same id is also passed as mutateInvitationId.
    invitationsScreenMutate(
        matchLists = currentMatchLists,
        alert = alert,
        edits = edits,
        feedback = localFeedback,
        msgCostNotEditable = msgCostNotEditable,
        msgCostLocked = msgCostLocked,
        copyStrings = localCopy,
        msgSignInAgain = msgSignInAgain,
        busyId = busyId,
        authToken = authToken,
        refreshAuthToken = refreshAuthToken,
        prefs = prefs,
        topBarActions = topBarActions,
        state = state,
        deletedInvitationIds = deletedInvitationIds,
        pendingDeletionIds = pendingDeletionIds,
        consumedFocusInvitationId = consumedFocusInvitationId,
        localFocusInvitationId = localFocusInvitationId,
        selectedTab = selectedTab,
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
        matchGeneralLoadGeneration = matchGeneralLoadGeneration,
        client = client,
        unpublishBlocked = unpublishBlocked,
        costEditor = costEditor,
        wizardFinisher = wizardFinisher,
        languageEditor = languageEditor,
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
        id = id,
        request = cancelEventRequest(client, id, version),
    )
}
