/*
 * Validates the cohost email typed into the dialog, then hands the send to the shared
 * invitationsScreenMutate routine. Almost every parameter is passed through unchanged: busy marker, auth
 * token and refresh, reload and poll timing, match lists, edit and feedback maps, and wizard
 * state. Only cohostEmail, cohostEmailFromContacts and cohostTarget are read or written here. The
 * only request-specific pieces are the busy suffix and the trailing lambda that calls
 * client.sendForCohost. invitationsScreenMutate is called directly from this suspend function, in the
 * caller's coroutine.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions

import kotlinx.coroutines.CoroutineScope

/// Send a cohost invite to the email in [cohostEmail].
///
/// Closes the cohost dialog before the request is handed to `invitationsScreenMutate`.
internal suspend fun sendCohostInvite(
    alert: DisappearingAlertController,
    copyStrings: Map<String, String>,
    invitation: SpotkaInvitationsClient.Invitation,
    cohostEmail: MutableState<String>,
    cohostEmailFromContacts: MutableState<Boolean>,
    cohostTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    client: SpotkaInvitationsClient,
    matchLists: MatchListFreshness,
    edits: SnapshotStateMap<String, String>,
    feedback: SnapshotStateMap<String, String>,
    msgCostNotEditable: String,
    msgCostLocked: String,
    msgSignInAgain: String,
    busyId: MutableState<String?>,
    authToken: String,
    refreshAuthToken: (suspend () -> String?)?,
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
) {
    // normalizeInviteEmail returns null for input it rejects, and that null check is the only
    // validation done here. On null, the localized message is looked up in copyStrings, or the
    // English fallback is used, and the function returns before anything is changed.
    val email = normalizeInviteEmail(cohostEmail.value)
    if (email == null) {
        alert(
            copyText(
                copyStrings,
                "mobile.invitations.external.invalid_email",
                fallback = "Enter a valid email address.",
            ),
        )
        return
    }
    // The invitation id and the contacts flag are read before the dialog is cleared. The flag only
    // chooses busySuffix through cohostContactsAction and does not change the request itself.
    val invitationId = invitation.id
    val fromContacts = cohostEmailFromContacts.value
    // This is reached only after validation passes. An invalid address therefore leaves the dialog
    // open with the typed text still there to correct.
    cohostTarget.value = null
    // The trailing lambda receives a token from invitationsScreenMutate and sends the normalized email,
    // not the raw field text, for invitationId. Everything else, including how busyId and the
    // reload state are updated, is left to invitationsScreenMutate.
    invitationsScreenMutate(
        alert = alert,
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
        matchLists = matchLists,
        edits = edits,
        feedback = feedback,
        copyStrings = copyStrings,
        msgCostNotEditable = msgCostNotEditable,
        msgCostLocked = msgCostLocked,
        msgSignInAgain = msgSignInAgain,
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
        id = invitationId,
        busySuffix = cohostContactsAction(fromContacts),
    ) { token ->
        client.sendForCohost(token, invitationId, email)
    }
}
