/*
 * Applies an improvement proposal to a FernTarget by handing the network step to the shared invitationsScreenMutate
 * routine. The only state this function writes is proposalState. Every other state holder, message
 * string, timing value, scope and callback is passed to invitationsScreenMutate by name, unchanged. This means the
 * parameter list here has to follow invitationsScreenMutate's own. The request itself is a lambda that takes the
 * token invitationsScreenMutate supplies and calls client.proposalApply with the target and the proposal given as
 * p. The proposal slot is emptied before invitationsScreenMutate runs, so the proposal arrives as an argument
 * instead of being read back from that slot.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions

import kotlinx.coroutines.CoroutineScope

/**
 * Apply the open proposal to `target`. Clears the proposal slot first, then runs the apply
 * through [invitationsScreenMutate] for the target's invitation.
 */
internal suspend fun applyProposal(target: FernTarget, proposalState: MutableState<Pair<FernTarget, SpotkaInvitationsClient.ImproveProposal>?>, client: SpotkaInvitationsClient, p: SpotkaInvitationsClient.ImproveProposal, matchLists: MatchListFreshness, alert: DisappearingAlertController, edits: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>, feedback: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>, msgCostNotEditable: String, msgCostLocked: String, copyStrings: Map<String, String>, msgSignInAgain: String, busyId: MutableState<String?>, authToken: String, refreshAuthToken: suspend () -> String?, prefs: SharedPreferences, topBarActions: SponicaTopBarActions, stateResponse: MutableState<SpotkaInvitationsClient.StateResponse?>, deletedInvitationIds: MutableState<Set<String>>, pendingDeletionIds: MutableState<Set<String>>, consumedFocusInvitationId: MutableState<String?>, localFocusInvitationId: MutableState<String?>, selectedTab: MutableState<Int>, loadGeneration: MutableState<Int>, loading: MutableState<Boolean>, refreshing: MutableState<Boolean>, error: MutableState<String?>, rankingSpinnerBudgetMs: Long, pollIntervalStartMs: Long, pollBudgetMs: Long, pollIntervalCapMs: Long, scope: CoroutineScope, msgLoadFailed: String, rankingPollExhausted: MutableState<Boolean>, matchGeneralLoaded: MutableState<Boolean>, matchGeneralError: MutableState<String?>, matchGeneralLoading: MutableState<Boolean>, matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>, matchGeneralLoadGeneration: androidx.compose.runtime.MutableIntState, unpublishBlocked: MutableState<UnpublishBlockedTarget?>, costEditor: MutableState<SpotkaInvitationsClient.Invitation?>, wizardFinisher: com.peldanor.sponic.model.EventWizardFinisher, languageEditor: MutableState<SpotkaInvitationsClient.Invitation?>, wizardTarget: MutableState<SpotkaInvitationsClient.Invitation?>, wizardSession: androidx.compose.runtime.MutableLongState, wizardThenInviteId: MutableState<String?>, profileLanguageCodes: MutableState<List<String>>, wizardOpenedDraft: MutableState<EventWizard.Draft?>, wizardDraftCache: MutableState<Map<String, EventWizard.Draft>>, wizardDraft: MutableState<EventWizard.Draft?>, wizardSteps: MutableState<List<EventWizard.Step>>, wizardDirectMode: MutableState<Boolean>, wizardSkipKeys: MutableState<Set<String>>, wizardStep: androidx.compose.runtime.MutableIntState, wizardError: MutableState<String?>, wizardSaving: MutableState<Boolean>) {
    // Clear the proposal sheet immediately, before any network call.
    proposalState.value = null
    // The item invitationsScreenMutate works on is chosen by id = target.id. The lambda's token parameter is
    // supplied by invitationsScreenMutate, so the apply request uses whatever token invitationsScreenMutate passes in, not authToken
    // read directly here. The statement just before set proposalState to null, so the lambda must
    // rely on the captured target and p; reading proposalState.value inside it would yield null.
    // Arguments are named, so their order does not matter, but any parameter added to or renamed
    // in invitationsScreenMutate must also be added to applyProposal's signature.
    invitationsScreenMutate(matchLists = matchLists, alert = alert, edits = edits, feedback = feedback, msgCostNotEditable = msgCostNotEditable, msgCostLocked = msgCostLocked, copyStrings = copyStrings, msgSignInAgain = msgSignInAgain, busyId = busyId, authToken = authToken, refreshAuthToken = refreshAuthToken, prefs = prefs, topBarActions = topBarActions, state = stateResponse, deletedInvitationIds = deletedInvitationIds, pendingDeletionIds = pendingDeletionIds, consumedFocusInvitationId = consumedFocusInvitationId, localFocusInvitationId = localFocusInvitationId, selectedTab = selectedTab, loadGeneration = loadGeneration, loading = loading, refreshing = refreshing, error = error, rankingSpinnerBudgetMs = rankingSpinnerBudgetMs, pollIntervalStartMs = pollIntervalStartMs, pollBudgetMs = pollBudgetMs, pollIntervalCapMs = pollIntervalCapMs, scope = scope, msgLoadFailed = msgLoadFailed, rankingPollExhausted = rankingPollExhausted, matchGeneralLoaded = matchGeneralLoaded, matchGeneralError = matchGeneralError, matchGeneralLoading = matchGeneralLoading, matchGeneralResults = matchGeneralResults, matchGeneralLoadGeneration = matchGeneralLoadGeneration, client = client, unpublishBlocked = unpublishBlocked, costEditor = costEditor, wizardFinisher = wizardFinisher, languageEditor = languageEditor, wizardTarget = wizardTarget, wizardSession = wizardSession, wizardThenInviteId = wizardThenInviteId, profileLanguageCodes = profileLanguageCodes, wizardOpenedDraft = wizardOpenedDraft, wizardDraftCache = wizardDraftCache, wizardDraft = wizardDraft, wizardSteps = wizardSteps, wizardDirectMode = wizardDirectMode, wizardSkipKeys = wizardSkipKeys, wizardStep = wizardStep, wizardError = wizardError, wizardSaving = wizardSaving, id = target.id) { token -> client.applyImprovement(token, target.id, target.version, p) }
}
