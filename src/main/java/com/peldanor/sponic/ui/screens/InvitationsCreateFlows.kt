/*
 * How a host gets an invitation: a blank draft opened in the wizard (mintCreateDraft), a draft
 * handed to Fern by voice (createNewInvitation) or by typed text (invokeFern), an import from a link
 * or a flyer photo, and the publish step with its gate and the guest emails to invite. A created or
 * imported draft is put at the top of Mine, pinned and focused, and the state is read again.
 */
package com.peldanor.sponic.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.core.content.FileProvider
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.model.invitationPublicPublishBlockStep
import com.peldanor.sponic.model.invitationPublishDescriptionRefusal
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaInvitationsClient.Result
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Puts a created or imported draft at the top of Mine, pinned and focused, and shows Mine. */
internal fun surfaceCreatedInvitation(
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
    selectedTab: MutableState<Int>,
    consumedFocusInvitationId: MutableState<String?>,
    pinnedCreatedInvitationId: MutableState<String?>,
    localFocusInvitationId: MutableState<String?>,
    invitation: SpotkaInvitationsClient.Invitation,
) {
    // The id is taken out of both deletion sets before the draft is put on Mine, so it is no
    // longer treated as being deleted. The same sets are used to filter the general matches after
    // a read.
    pendingDeletionIds.value = pendingDeletionIds.value - invitation.id
    deletedInvitationIds.value = deletedInvitationIds.value - invitation.id
    // With no state read yet, an empty StateResponse is used, so the draft appears even before the
    // first load finishes.
    val current = state.value ?: SpotkaInvitationsClient.StateResponse()
    // Any earlier copy with the same id is removed before the draft is put in front, so the list
    // holds it exactly once, in first place.
    state.value = current.copy(my_invitations = listOf(invitation) + current.my_invitations.filter { it.id != invitation.id })
    // Tab 0 is the tab this function shows as Mine.
    selectedTab.value = 0
    pinnedCreatedInvitationId.value = invitation.id
    // The consumed focus is cleared and the local focus is set to the draft.
    // refreshInvitationSurfaceAfterRead makes the same three writes for the newest draft.
    consumedFocusInvitationId.value = null
    localFocusInvitationId.value = invitation.id
}

/** The server's refusal text for a failed request, when it sent a readable one. */
internal fun serverRefusalMessage(copyStrings: Map<String, String>, result: Result.Error?): String? {
    // Without an error, for example when the result is Ok or signed out, there is no message.
    result ?: return null
    // A non-blank field error wins over the general message; when there are several, the first in
    // the map's iteration order is used.
    result.fieldErrors?.values?.firstOrNull { it.isNotBlank() }?.let { return it }
    // A message that starts with "{" reads as a raw JSON body and is not shown, and a blank one
    // gives null, so callers fall back to their own text. For example "  Title too long " gives
    // "Title too long", and "{\"error\":\"x\"}" gives null.
    return result.message?.trim()?.takeIf { it.isNotEmpty() && !it.startsWith("{") }
}

/**
 * Creates a blank draft (create_invitation with open_wizard), surfaces it on Mine and opens the
 * event wizard on it. Returns the draft, or null after alerting why it failed.
 */
internal suspend fun mintCreateDraft(
    alert: DisappearingAlertController,
    msgCreateFailed: String,
    msgSignInAgain: String,
    busyId: MutableState<String?>,
    client: SpotkaInvitationsClient,
    topBarActions: SponicaTopBarActions?,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    prefs: SharedPreferences,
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
    allowTabHopInsteadOfSpinner: Boolean = false,
): SpotkaInvitationsClient.Invitation? {
    // While a create or an import is running (busyId set), this returns null at once and shows no
    // alert.
    if (busyId.value != null) return null
    // "__create__" marks the create action in busyId, and imports use "__import__". All of them
    // check the same field, so only one of these actions runs at a time.
    busyId.value = "__create__"
    // Mine shows the create row's progress, so the member is taken there right away.
    if (allowTabHopInsteadOfSpinner) selectedTab.value = 0
    // The draft's locale comes from the top bar's language, or "en" when there are no top-bar
    // actions.
    val locale = topBarActions?.language?.code ?: "en"
    // The finally block clears busyId even when the request throws, so a failed create does not
    // block the next one.
    val result = try {
        withInvitationsAuth(authToken, refreshAuthToken) { token -> client.createInvitation(token, locale, openWizard = true) }
    } finally {
        busyId.value = null
    }
    // There are three ways to fail, each with an alert and a null return: no session (null), a
    // server error (its readable refusal, else the generic text), and an Ok that holds no created
    // invitation.
    val created = when (result) {
        null -> { alert(msgSignInAgain); return null }
        is Result.Error -> { alert(serverRefusalMessage(copyStrings, result) ?: msgCreateFailed); return null }
        is Result.Ok -> result.data.createdInvitation()
    } ?: run { alert(msgCreateFailed); return null }
    // The draft is put on Mine locally before the reload below, so it shows at once.
    surfaceCreatedInvitation(
        state, pendingDeletionIds, deletedInvitationIds, selectedTab, consumedFocusInvitationId,
        pinnedCreatedInvitationId, localFocusInvitationId, created,
    )
    // This is set before openEventWizard, which takes the same state as a parameter.
    wizardThenInviteId.value = created.id
    openEventWizard(
        wizardFinisher, languageEditor, costEditor, wizardTarget, wizardSession, wizardThenInviteId,
        profileLanguageCodes, wizardOpenedDraft, wizardDraftCache, wizardDraft, wizardSteps, wizardDirectMode,
        wizardSkipKeys, wizardStep, wizardError, wizardSaving, created,
    )
    // It is written again after openEventWizard, so the id points at the new draft whatever that
    // call wrote.
    wizardThenInviteId.value = created.id
    // The silent reload runs in its own coroutine on scope, so the draft is returned without
    // waiting for it.
    scope.launch {
        invitationsScreenLoad(
            loadGeneration, state, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs,
            pollBudgetMs, pollIntervalCapMs, scope, msgLoadFailed, rankingPollExhausted, matchGeneralLoaded,
            matchGeneralError, matchGeneralLoading, matchGeneralResults, copyStrings, matchLists,
            matchGeneralLoadGeneration, client, authToken, refreshAuthToken, prefs, topBarActions,
            pendingDeletionIds, deletedInvitationIds, silent = true,
        )
    }
    // The caller receives the same invitation object that was put on Mine and opened in the
    // wizard.
    return created
}

/** Creates a draft and hands it to Fern by voice (the invitation-assist session). */
internal suspend fun createNewInvitation(
    onSpeakToFern: (targetId: String, title: String?, mode: String) -> Unit,
    alert: DisappearingAlertController,
    msgCreateFailed: String,
    msgSignInAgain: String,
    busyId: MutableState<String?>,
    client: SpotkaInvitationsClient,
    topBarActions: SponicaTopBarActions,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    prefs: SharedPreferences,
    invitationsState: MutableState<SpotkaInvitationsClient.StateResponse?>,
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
    wizardSaving: MutableState<Boolean>,
) {
    // All the work happens in InvitationsCreateDraftAction, which gets every argument unchanged
    // and is invoked at once.
    InvitationsCreateDraftAction(
        onSpeakToFern, alert, msgCreateFailed, msgSignInAgain, busyId, client, topBarActions, authToken,
        refreshAuthToken, prefs, invitationsState, loadGeneration, loading, refreshing, error, rankingSpinnerBudgetMs,
        pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs, scope, msgLoadFailed, rankingPollExhausted,
        matchGeneralLoaded, matchGeneralError, matchGeneralLoading, matchGeneralResults, copyStrings, matchLists,
        matchGeneralLoadGeneration, pendingDeletionIds, deletedInvitationIds, selectedTab, consumedFocusInvitationId,
        pinnedCreatedInvitationId, localFocusInvitationId, wizardFinisher, languageEditor, costEditor, wizardTarget,
        wizardSession, wizardThenInviteId, profileLanguageCodes, wizardOpenedDraft, wizardDraftCache, wizardDraft,
        wizardSteps, wizardDirectMode, wizardSkipKeys, wizardStep, wizardError, wizardSaving,
    ).invoke()
}

/** The session token, refreshed when it is missing; null when no session can be had. */
internal suspend fun getValidSpotkaActionToken(
    authToken: String?,
    refreshAccessToken: (suspend () -> String?)?,
    prefs: SharedPreferences,
    client: SpotkaInvitationsClient,
    topBarActions: SponicaTopBarActions?,
): String? = authToken?.takeIf { it.isNotBlank() } ?: refreshAccessToken?.invoke()?.takeIf { it.isNotBlank() }

/** Sends the typed description to Fern as a new invitation (create_invitation with a message). */
internal suspend fun SpotkaInvitationsClient.sendCreateActionToFern(token: String, message: String): Boolean =
    createInvitation(token, message = message) is Result.Ok

/** The state read as a Kotlin result, for callers that fold success and failure. */
internal suspend fun SpotkaInvitationsClient.getState(token: String, locale: String = "en"): kotlin.Result<SpotkaInvitationsClient.StateResponse> =
    when (val r = state(token, locale, ensure = false)) {
        is Result.Ok -> kotlin.Result.success(r.data)
        is Result.Error -> kotlin.Result.failure(IllegalStateException(r.message ?: r.errorCode))
    }

/** True while an invitation's generated parts are still being prepared. */
internal fun isPendingAction(status: String?): Boolean = status == "pending" || status == "generating"

/** After the create flow's first read: the general matches follow the freshly read feed. */
internal suspend fun completeMatchGeneralColdRead(
    readToken: String,
    client: SpotkaInvitationsClient,
    matchLists: MatchListFreshness,
    matches: List<SpotkaInvitationsClient.Match>,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
    matchGeneralLoaded: MutableState<Boolean>,
    matchGeneralError: MutableState<String?>,
    matchGeneralLoading: MutableState<Boolean>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    loading: MutableState<Boolean>,
    matchGeneralLoadGeneration: MutableIntState,
) {
    // Nothing happens when the general matches are already loaded or loading, so at most one cold
    // read runs at a time.
    if (matchGeneralLoaded.value || matchGeneralLoading.value) return
    // The generation is captured before the request. If matchGeneralLoadGeneration changes while
    // the request runs, the answer is thrown away.
    val generation = matchGeneralLoadGeneration.intValue
    matchGeneralLoading.value = true
    // The ticket ties this read to matchLists; land returns null when it does not take the answer
    // for that ticket, and then nothing is written.
    val ticket = matchLists.start()
    // The general list is read with an empty query.
    val result = client.searchMatches(readToken, query = "", breadth = 2)
    if (generation == matchGeneralLoadGeneration.intValue && result is Result.Ok) {
        // Invitations that are being deleted or are already deleted are left out of the landed
        // matches.
        val own = pendingDeletionIds.value + deletedInvitationIds.value
        matchLists.land(MatchListFreshness.Lane.BROWSE, ticket, result.data.matches)?.let { landed ->
            matchGeneralResults.value = mergePersonalizedWithGeneralMatches(matches, landed.filter { it.invitation_id !in own })
            matchGeneralLoaded.value = true
            matchGeneralError.value = null
        }
    }
    // Both flags are cleared on every path, including a failed request or a stale generation. A
    // failure leaves matchGeneralError as it was.
    matchGeneralLoading.value = false
    loading.value = false
}

/** After the create flow's read: the newest own invitation is pinned and focused on Mine. */
internal fun refreshInvitationSurfaceAfterRead(
    accessToken: String,
    prefs: SharedPreferences,
    client: SpotkaInvitationsClient,
    invitationsState: MutableState<SpotkaInvitationsClient.StateResponse?>,
    invitations: List<SpotkaInvitationsClient.Invitation>,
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
) {
    // created_at is compared as a string, and a missing one counts as "", the oldest. With no
    // drafts in the list, nothing changes.
    val newest = invitations.filter { it.status == "draft" }.maxByOrNull { it.created_at.orEmpty() } ?: return
    // Mine is shown with the newest draft pinned and focused, the same way
    // surfaceCreatedInvitation places a new draft.
    selectedTab.value = 0
    pinnedCreatedInvitationId.value = newest.id
    consumedFocusInvitationId.value = null
    localFocusInvitationId.value = newest.id
}

/**
 * Non-create Fern actions on a typed message: "improve" asks for a proposal, anything else
 * ("modify") saves the message as an edit of the invitation.
 */
internal fun invokeFern(
    alert: DisappearingAlertController,
    msgFernTellCreate: String,
    copyStrings: Map<String, String>,
    client: SpotkaInvitationsClient,
    topBarActions: SponicaTopBarActions,
    scope: CoroutineScope,
    busyId: MutableState<String?>,
    matchLists: MatchListFreshness,
    edits: SnapshotStateMap<String, String>,
    feedback: SnapshotStateMap<String, String>,
    msgCostNotEditable: String,
    msgCostLocked: String,
    msgSignInAgain: String,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    prefs: SharedPreferences,
    invitationsState: MutableState<SpotkaInvitationsClient.StateResponse?>,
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
    msgLoadFailed: String,
    rankingPollExhausted: MutableState<Boolean>,
    matchGeneralLoaded: MutableState<Boolean>,
    matchGeneralError: MutableState<String?>,
    matchGeneralLoading: MutableState<Boolean>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    matchGeneralLoadGeneration: MutableIntState,
    unpublishBlocked: MutableState<UnpublishBlockedTarget?>,
    costEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardFinisher: EventWizardFinisher?,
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
    msgFernNoSuggestion: String,
    msgFernReviewFailed: String,
    proposal: MutableState<Pair<FernTarget, SpotkaInvitationsClient.ImproveProposal>?>,
    target: FernTarget,
    typedMessage: String,
) {
    // Only "improve" goes to the review; a blank typed message becomes null, so Fern reviews with
    // no note.
    if (target.action == "improve") {
        invitationsScreenRunImprove(
            scope, busyId, alert, msgFernNoSuggestion, msgFernReviewFailed, msgSignInAgain, client, topBarActions,
            authToken, refreshAuthToken, proposal, target, typedMessage.ifBlank { null },
        )
        // The review launches its own coroutine, so this returns without waiting for it.
        return
    }
    // Any other action is saved as an edit. invitationsScreenMutate receives a lambda that calls
    // client.edit with the target's version, the typed text and the top-bar language code.
    scope.launch {
        invitationsScreenMutate(
            matchLists, alert, edits, feedback, msgCostNotEditable, msgCostLocked, copyStrings, msgSignInAgain, busyId,
            authToken, refreshAuthToken, prefs, topBarActions, invitationsState, deletedInvitationIds,
            pendingDeletionIds, consumedFocusInvitationId, localFocusInvitationId, selectedTab, loadGeneration, loading,
            refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs, scope,
            msgLoadFailed, rankingPollExhausted, matchGeneralLoaded, matchGeneralError, matchGeneralLoading,
            matchGeneralResults, matchGeneralLoadGeneration, client, unpublishBlocked, costEditor, wizardFinisher,
            languageEditor, wizardTarget, wizardSession, wizardThenInviteId, profileLanguageCodes, wizardOpenedDraft,
            wizardDraftCache, wizardDraft, wizardSteps, wizardDirectMode, wizardSkipKeys, wizardStep, wizardError,
            wizardSaving, target.id,
        ) { token -> client.edit(token, target.id, target.version, typedMessage, topBarActions.language.code) }
    }
}

/**
 * Asks Fern to review an invitation (improve_invitation). A proposal is held in [pendingImproveRef]
 * for the host to apply; no suggestion or a failure is alerted.
 */
internal fun invitationsScreenRunImprove(
    scope: CoroutineScope,
    fernBusyId: MutableState<String?>,
    alert: DisappearingAlertController,
    msgFernNoSuggestion: String,
    msgFernReviewFailed: String,
    msgSignInAgain: String,
    client: SpotkaInvitationsClient,
    sync: SponicaTopBarActions,
    token: String?,
    refreshSession: (suspend () -> String?)?,
    pendingImproveRef: MutableState<Pair<FernTarget, SpotkaInvitationsClient.ImproveProposal>?>,
    fernTarget: FernTarget,
    message: String?,
) {
    // Setting fernBusyId to the target's id marks that invitation as busy for the whole request.
    scope.launch {
        fernBusyId.value = fernTarget.id
        // The finally block clears the busy id even if the request throws.
        val result = try {
            withInvitationsAuth(token, refreshSession) { t -> improveResult(t, client, fernTarget, message, sync) }
        } finally {
            fernBusyId.value = null
        }
        when (result) {
            is Result.Ok -> {
                val proposal = result.data.data?.proposal
                // A proposal counts as empty when it has no patch, no host blurb and no hero
                // regeneration. Its suggestion text, when there is one, is alerted instead;
                // otherwise the generic no-suggestion message is shown.
                if (proposal == null || (proposal.patch.isNullOrEmpty() && proposal.host_blurb.isNullOrBlank() && !proposal.regenerate_hero)) {
                    alert(proposal?.suggestion?.takeIf { it.isNotBlank() } ?: msgFernNoSuggestion)
                } else {
                    // The proposal is kept together with its target, so applying it later knows
                    // which invitation and version it belongs to.
                    pendingImproveRef.value = fernTarget to proposal
                }
            }
            is Result.Error -> alert(msgFernReviewFailed)
            // A null result means no session could be had.
            null -> alert(msgSignInAgain)
        }
    }
}

/** Invites guest emails to an invitation; alerts and returns false when that failed. */
internal suspend fun sendExternalInvites(
    alert: DisappearingAlertController,
    copyStrings: Map<String, String>,
    msgSignInAgain: String,
    client: SpotkaInvitationsClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    invitationId: String,
    emails: List<String>,
): Boolean {
    val cleaned = emails.mapNotNull { normalizeInviteEmail(it) }.distinct()
    // When no valid email is left, the call counts as a success with no request and no alert, so
    // callers clear their list as if the invites were sent.
    if (cleaned.isEmpty()) return true
    return when (val r = withInvitationsAuth(authToken, refreshAuthToken) { token -> client.inviteExternal(token, invitationId, cleaned) }) {
        is Result.Ok -> {
            // {count} is the number of cleaned addresses sent, not the number the caller passed
            // in.
            alert(
                copyText(copyStrings, "mobile.invitations.external.sent", mapOf("count" to cleaned.size.toString()), "Invites sent to {count}."),
            )
            true
        }
        is Result.Error -> { alert(errorText(copyStrings, r.errorCode, r.message)); false }
        null -> { alert(msgSignInAgain); false }
    }
}

/** A plausible single email address, trimmed and lowercased; null for anything else. */
internal fun normalizeInviteEmail(raw: String): String? =
    raw.trim().lowercase().takeIf { Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(it) }

/**
 * After a publish from the wizard: a draft that came from the create flow, or guests queued on the
 * wizard, continue in the attendees sheet, where the queued emails are sent.
 */
internal fun attendeesHubAfterPublish(
    outcome: SpotkaInvitationsClient.MutationData,
    comingFromCreate: Boolean,
    wizardLive: () -> Boolean,
    wizardError: MutableState<String?>,
    wizardThenInviteId: MutableState<String?>,
    invitationsState: MutableState<SpotkaInvitationsClient.StateResponse?>,
    attendeesHubEmails: SnapshotStateList<String>,
    pendingHubInviteEmails: MutableState<Pair<String, List<String>>?>,
    attendeesSheetTarget: MutableState<AttendeesSheetTarget?>,
) {
    // The published invitation is taken from the outcome, else found on Mine by invitation_id.
    // When neither has it, nothing happens.
    val published = outcome.invitation ?: invitationsState.value?.my_invitations?.firstOrNull { it.id == outcome.invitation_id } ?: return
    // The wizard's error is cleared only while the wizard is still live.
    if (wizardLive()) wizardError.value = null
    if (attendeesHubEmails.isNotEmpty()) {
        // A snapshot of the hub emails is queued together with the invitation id, for the
        // attendees sheet to send.
        pendingHubInviteEmails.value = published.id to attendeesHubEmails.toList()
    }
    // An email batch queued earlier also opens the sheet here, even when this call queued none.
    if (comingFromCreate || pendingHubInviteEmails.value != null) {
        // The create-then-invite id is cleared because the attendees sheet takes over from here.
        wizardThenInviteId.value = null
        // The sheet opens on the published invitation with its confirmed attendees (an empty list
        // when there are none) and with hub invites allowed.
        attendeesSheetTarget.value = AttendeesSheetTarget(
            published.id, published.title, published.confirmed_attendees.orEmpty(), canInviteHub = true, invitation = published,
        )
    }
}

/**
 * Publishes [invitation] from the publish sheet. The publish gate runs first: a time, place,
 * audience or description the public listing still lacks opens the wizard on that step instead.
 * With [withGuests] the listed emails are invited once the invitation is live.
 */
internal fun runPublish(
    invitation: SpotkaInvitationsClient.Invitation,
    alert: DisappearingAlertController,
    copyStrings: Map<String, String>,
    publishEmails: SnapshotStateList<String>,
    scope: CoroutineScope,
    publishing: MutableState<Boolean>,
    busyId: MutableState<String?>,
    publishInviteTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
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
    guestEmailsFromContacts: MutableState<Boolean>,
    msgSignInAgain: String,
    client: SpotkaInvitationsClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    loadGeneration: MutableState<Int>,
    invitationsState: MutableState<SpotkaInvitationsClient.StateResponse?>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    rankingSpinnerBudgetMs: Long,
    pollIntervalStartMs: Long,
    pollBudgetMs: Long,
    pollIntervalCapMs: Long,
    msgLoadFailed: String,
    rankingPollExhausted: MutableState<Boolean>,
    matchGeneralLoaded: MutableState<Boolean>,
    matchGeneralError: MutableState<String?>,
    matchGeneralLoading: MutableState<Boolean>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    matchLists: MatchListFreshness,
    matchGeneralLoadGeneration: MutableIntState,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions?,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
    context: Context,
    showNotifRationale: MutableState<Boolean>,
    withGuests: Boolean,
) {
    // A second tap while a publish is running is ignored.
    if (publishing.value) return
    // The publish gate: the first missing part of a public listing blocks, and the wizard opens on it.
    val blockStep = invitationPublicPublishBlockStep(invitation)
    // The description check runs separately from the step check, and either result blocks the
    // publish.
    val refusal = invitationPublishDescriptionRefusal(invitation.description)
    if (blockStep != null || refusal != null) {
        publishInviteTarget.value = null
        // The wizard opens on the blocking step, or on "details" when only the description was
        // refused.
        openEventWizard(
            wizardFinisher, languageEditor, costEditor, wizardTarget, wizardSession, wizardThenInviteId,
            profileLanguageCodes, wizardOpenedDraft, wizardDraftCache, wizardDraft, wizardSteps, wizardDirectMode,
            wizardSkipKeys, wizardStep, wizardError, wizardSaving, invitation, blockStep ?: "details",
        )
        // The refusal text wins. Otherwise the message key comes from the step, so step "place"
        // reads "mobile.wizard.publish_blocked.place". The key is only built when refusal is null,
        // and then blockStep is not null.
        wizardError.value = refusal ?: copyText(
            copyStrings, "mobile.wizard.publish_blocked.$blockStep",
            fallback = "Add this before publishing.",
        )
        // The publish sheet was already closed above, so the host continues in the wizard.
        return
    }
    // The guest list is copied before the launch, so edits made while publishing do not change who
    // is invited.
    val guests = if (withGuests) publishEmails.toList() else emptyList()
    // publishing is set before the coroutine starts, so a quick second call returns at the top.
    publishing.value = true
    scope.launch {
        // busyId holds the invitation's id while the publish request runs, and finally clears it
        // even on a throw.
        busyId.value = invitation.id
        val result = try {
            withInvitationsAuth(authToken, refreshAuthToken) { token -> client.publish(token, invitation.id, invitation.version) }
        } finally {
            busyId.value = null
        }
        when (result) {
            is Result.Ok -> {
                // When the answer holds no invitation, the local copy with status "published"
                // stands in for it.
                val published = result.data.createdInvitation() ?: invitation.copy(status = "published")
                // Mine is updated only when a state has already been read, and only the published
                // invitation is replaced.
                invitationsState.value?.let { s ->
                    invitationsState.value = s.copy(my_invitations = s.my_invitations.map { if (it.id == published.id) published else it })
                }
                publishInviteTarget.value = null
                alert(copyText(copyStrings, "mobile.invitations.published", fallback = "Published."))
                // The list and the contacts flag are cleared only when the invites went out. After
                // a failure the emails stay on the sheet for another try.
                if (guests.isNotEmpty() &&
                    sendExternalInvites(alert, copyStrings, msgSignInAgain, client, authToken, refreshAuthToken, published.id, guests)
                ) {
                    publishEmails.clear()
                    guestEmailsFromContacts.value = false
                }
                // The silent reload is awaited inside this coroutine, after any invites were sent.
                invitationsScreenLoad(
                    loadGeneration, invitationsState, loading, refreshing, error, rankingSpinnerBudgetMs,
                    pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs, scope, msgLoadFailed, rankingPollExhausted,
                    matchGeneralLoaded, matchGeneralError, matchGeneralLoading, matchGeneralResults, copyStrings,
                    matchLists, matchGeneralLoadGeneration, client, authToken, refreshAuthToken, prefs, topBarActions,
                    pendingDeletionIds, deletedInvitationIds, silent = true,
                )
            }
            is Result.Error -> alert(serverRefusalMessage(copyStrings, result) ?: errorText(copyStrings, result.errorCode, result.message))
            // A null result means no session could be had.
            null -> alert(msgSignInAgain)
        }
        // publishing is reset after the Ok, error and no-session paths alike.
        publishing.value = false
    }
}

/**
 * Submits the pasted link as an import (create_from_link). An unreadable link suggests a photo
 * instead; an imported draft is surfaced on Mine and the sheet closes.
 */
internal suspend fun submitImportFromLink(
    scope: CoroutineScope,
    importLinkUrl: MutableState<String>,
    alert: DisappearingAlertController,
    msgPasteLinkFirst: String,
    client: SpotkaInvitationsClient,
    importSuggestPhoto: MutableState<Boolean>,
    msgCreateFailed: String,
    msgLinkUnreadable: String,
    msgPhotoUnparseable: String,
    msgImageRejected: String,
    msgSignInAgain: String,
    busyId: MutableState<String?>,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions?,
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    loadGeneration: MutableState<Int>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    rankingSpinnerBudgetMs: Long,
    pollIntervalStartMs: Long,
    pollBudgetMs: Long,
    pollIntervalCapMs: Long,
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
    importSheetOpen: MutableState<Boolean>,
    importCameraDenied: MutableState<Boolean>,
) {
    // The link is trimmed, and an empty one is alerted before the busy check.
    val url = importLinkUrl.value.trim()
    if (url.isEmpty()) {
        alert(msgPasteLinkFirst)
        return
    }
    // While another create or import runs, this returns without an alert.
    if (busyId.value != null) return
    busyId.value = "__import__"
    // The finally block clears the import marker even when the request throws.
    val result = try {
        withInvitationsAuth(authToken, refreshAuthToken) { token -> client.createFromLink(token, url) }
    } finally {
        busyId.value = null
    }
    when (result) {
        is Result.Ok -> {
            // An Ok with no invitation counts as a failed create, and the sheet stays open.
            val created = result.data.createdInvitation() ?: run { alert(msgCreateFailed); return }
            // The sheet closes, and its photo hint, camera-denied flag and link field are reset,
            // so the next opening starts clean.
            importSheetOpen.value = false
            importSuggestPhoto.value = false
            importCameraDenied.value = false
            importLinkUrl.value = ""
            surfaceCreatedInvitation(
                state, pendingDeletionIds, deletedInvitationIds, selectedTab, consumedFocusInvitationId,
                pinnedCreatedInvitationId, localFocusInvitationId, created,
            )
            // Unlike in mintCreateDraft, the silent reload is awaited here before this function
            // returns.
            invitationsScreenLoad(
                loadGeneration, state, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs,
                pollBudgetMs, pollIntervalCapMs, scope, msgLoadFailed, rankingPollExhausted, matchGeneralLoaded,
                matchGeneralError, matchGeneralLoading, matchGeneralResults, copyStrings, matchLists,
                matchGeneralLoadGeneration, client, authToken, refreshAuthToken, prefs, topBarActions,
                pendingDeletionIds, deletedInvitationIds, silent = true,
            )
        }
        is Result.Error -> {
            // These two codes mean the link itself could not be used, so the sheet offers a photo
            // import instead.
            if (result.errorCode == "invalid_url" || result.errorCode == "link_unreadable") {
                importSuggestPhoto.value = true
                alert(msgLinkUnreadable)
            } else {
                // Any other error shows the server's readable refusal, else the generic create
                // failure.
                alert(serverRefusalMessage(copyStrings, result) ?: msgCreateFailed)
            }
        }
        null -> alert(msgSignInAgain)
    }
}

/** Longest photo accepted for an import. */
private const val IMPORT_PHOTO_MAX_BYTES = 4 * 1024 * 1024

/**
 * Submits a flyer photo as an import (create_from_photo, base64). Every attempt counts toward the
 * hourly quota shown in the sheet; an imported draft is surfaced on Mine and the sheet closes.
 */
internal suspend fun submitImportPhoto(
    uri: Uri,
    alert: DisappearingAlertController,
    msgPhotoUnreadable: String,
    msgCreateFailed: String,
    msgPhotoUnparseable: String,
    msgImageRejected: String,
    msgSignInAgain: String,
    busyId: MutableState<String?>,
    photoImportAttemptsThisHour: MutableIntState,
    importSheetOpen: MutableState<Boolean>,
    importSuggestPhoto: MutableState<Boolean>,
    importCameraDenied: MutableState<Boolean>,
    context: Context,
    client: SpotkaInvitationsClient,
    authToken: String?,
    refreshAuthToken: (suspend () -> String?)?,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions?,
    stateResponse: MutableState<SpotkaInvitationsClient.StateResponse?>,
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
    importLinkUrl: MutableState<String>,
) {
    // The MIME type falls back to image/jpeg when the resolver cannot tell it.
    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
    // The read runs on the IO dispatcher; a null stream or any exception while reading turns into
    // null.
    val bytes = withContext(Dispatchers.IO) {
        runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
    }
    // An unreadable photo and an empty file get the same alert.
    if (bytes == null || bytes.isEmpty()) {
        alert(msgPhotoUnreadable)
        return
    }
    // Anything over 4 MiB (4,194,304 bytes) is refused before any request, and it does not count
    // as an attempt.
    if (bytes.size > IMPORT_PHOTO_MAX_BYTES) {
        alert(msgImageRejected)
        return
    }
    // A busy return happens before the count, so only attempts that reach the server count toward
    // the quota.
    if (busyId.value != null) return
    // The attempt is counted before the request, so a failed import counts as well.
    photoImportAttemptsThisHour.intValue += 1
    busyId.value = "__import__"
    // NO_WRAP yields one line with no line breaks. Base64 grows the data by about a third: a 4 MiB
    // photo becomes 5,592,408 characters.
    val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
    // The finally block clears the import marker even if the request throws.
    val result = try {
        withInvitationsAuth(authToken, refreshAuthToken) { token -> client.createFromPhoto(token, encoded, mime) }
    } finally {
        busyId.value = null
    }
    when (result) {
        is Result.Ok -> {
            // An Ok with no invitation means the photo could not be turned into a draft, and the
            // sheet stays open.
            val created = result.data.createdInvitation() ?: run { alert(msgPhotoUnparseable); return }
            importSheetOpen.value = false
            importSuggestPhoto.value = false
            importCameraDenied.value = false
            // The link field is cleared as well, since a success by either route closes the same
            // sheet.
            importLinkUrl.value = ""
            surfaceCreatedInvitation(
                stateResponse, pendingDeletionIds, deletedInvitationIds, selectedTab, consumedFocusInvitationId,
                pinnedCreatedInvitationId, localFocusInvitationId, created,
            )
            // The silent reload is awaited before this function returns.
            invitationsScreenLoad(
                loadGeneration, stateResponse, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs,
                pollBudgetMs, pollIntervalCapMs, scope, msgLoadFailed, rankingPollExhausted, matchGeneralLoaded,
                matchGeneralError, matchGeneralLoading, matchGeneralResults, copyStrings, matchLists,
                matchGeneralLoadGeneration, client, authToken, refreshAuthToken, prefs, topBarActions,
                pendingDeletionIds, deletedInvitationIds, silent = true,
            )
        }
        is Result.Error -> alert(
            when (result.errorCode) {
                "invalid_image" -> msgImageRejected
                "photo_unparseable" -> msgPhotoUnparseable
                else -> serverRefusalMessage(copyStrings, result) ?: msgCreateFailed
            },
        )
        // A null result means no session could be had.
        null -> alert(msgSignInAgain)
    }
}

/** Opens the camera for a flyer photo, asking for the permission first. */
internal fun launchImportCamera(
    context: Context,
    alert: DisappearingAlertController,
    msgCameraOpenFailed: String,
    takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    importCameraDenied: MutableState<Boolean>,
    pendingCameraUriString: MutableState<String?>,
) {
    // The same check as ContextCompat with PackageManager, written with full names.
    val granted = androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.CAMERA) ==
        android.content.pm.PackageManager.PERMISSION_GRANTED
    if (!granted) {
        // This call only asks for the permission; the camera opens on a later call, once the
        // permission is granted.
        cameraPermissionLauncher.launch(android.Manifest.permission.CAMERA)
        return
    }
    try {
        // Photos go into an "imports" folder under the cache directory; mkdirs does nothing when
        // the folder already exists.
        val dir = File(context.cacheDir, "imports").apply { mkdirs() }
        // The name carries the current time in milliseconds, so each capture gets its own file.
        val file = File(dir, "import-${System.currentTimeMillis()}.jpg")
        // The authority is the package name plus ".fileprovider". When it or the path does not
        // match the app's FileProvider setup, getUriForFile throws IllegalArgumentException, which
        // is caught below.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        // The URI is kept as a string, so the file can be found again when the camera returns its
        // result.
        pendingCameraUriString.value = uri.toString()
        // The denied flag is cleared because the permission is present.
        importCameraDenied.value = false
        // When no app can take the picture, the launch throws ActivityNotFoundException, which is
        // caught below.
        takePictureLauncher.launch(uri)
    } catch (_: IllegalArgumentException) {
        alert(msgCameraOpenFailed)
    } catch (_: ActivityNotFoundException) {
        alert(msgCameraOpenFailed)
    }
}

/** Opens the photo picker for a flyer or screenshot. */
internal fun launchImportGallery(pickImportPhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) {
    // ImageOnly limits the picker to images, with no videos.
    pickImportPhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}
