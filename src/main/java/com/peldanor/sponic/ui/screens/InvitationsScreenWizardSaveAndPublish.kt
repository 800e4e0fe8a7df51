/*
 * Publishes the invitation that is open in the event wizard, after first pushing any unsaved
 * wizard edits to the server. A save already in progress, a failed flush or a missing target ends
 * the call early. The description is checked locally before any request is sent. The publish
 * request goes through the shared invitationsScreenMutate helper, which gets the wizard, list and match state along
 * with the publishInvitation request. On success the invitation's cached draft is dropped, the
 * wizard target takes the returned invitation and attendeesHubAfterPublish runs. On failure the
 * error goes either to the Details step or to the wizard's general error text.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.model.invitationPublishDescriptionRefusal
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import kotlinx.coroutines.CoroutineScope

/**
 * Passes most parameters unchanged to wizardFlushPending and invitationsScreenMutate. It returns nothing and
 * reports every outcome only by writing to the state holders it receives.
 */
internal suspend fun wizardSaveAndPublish(
    wizardLive: () -> Boolean,
    wizardSaving: MutableState<Boolean>,
    wizardTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    wizardDraft: MutableState<EventWizard.Draft?>,
    wizardSteps: MutableState<List<EventWizard.Step>>,
    wizardStep: MutableIntState,
    wizardError: MutableState<String?>,
    copyStrings: Map<String, String>,
    client: SpotkaInvitationsClient,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    topBarActions: SponicaTopBarActions,
    invitationsState: MutableState<SpotkaInvitationsClient.StateResponse?>,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
    wizardThenInviteId: MutableState<String?>,
    wizardDraftCache: MutableState<Map<String, EventWizard.Draft>>,
    attendeesHubEmails: SnapshotStateList<String>,
    pendingHubInviteEmails: MutableState<Pair<String, List<String>>?>,
    attendeesSheetTarget: MutableState<AttendeesSheetTarget?>,
    matchLists: MatchListFreshness,
    alert: DisappearingAlertController,
    edits: SnapshotStateMap<String, String>,
    feedback: SnapshotStateMap<String, String>,
    msgCostNotEditable: String,
    msgCostLocked: String,
    msgSignInAgain: String,
    busyId: MutableState<String?>,
    prefs: SharedPreferences,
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
    wizardSession: MutableLongState,
    profileLanguageCodes: MutableState<List<String>>,
    wizardOpenedDraft: MutableState<EventWizard.Draft?>,
    wizardDirectMode: MutableState<Boolean>,
    wizardSkipKeys: MutableState<Set<String>>,
) {
    // A save in progress makes this a no-op, so a second tap cannot start a parallel flush and
    // publish.
    if (wizardSaving.value) return

    // Pending draft changes are flushed before publishing. wizardTarget is read only after this
    // returns, so the publish uses whatever invitation the flush leaves there.
    val flushed = wizardFlushPending(
        wizardTarget = wizardTarget,
        wizardDraft = wizardDraft,
        wizardSteps = wizardSteps,
        wizardStep = wizardStep,
        wizardSaving = wizardSaving,
        wizardError = wizardError,
        copyStrings = copyStrings,
        client = client,
        authToken = authToken,
        refreshAuthToken = refreshAuthToken,
        topBarActions = topBarActions,
        invitationsState = invitationsState,
        pendingDeletionIds = pendingDeletionIds,
        deletedInvitationIds = deletedInvitationIds,
        wizardLive = wizardLive,
    )
    // A false result ends the call without publishing. This function sets no error of its own in
    // that case.
    if (!flushed) return

    // With no target invitation there is nothing to publish, so the call returns without a
    // message.
    val fresh = wizardTarget.value ?: return
    // This is evaluated once, before the request, so the callbacks see the state from the start of
    // the call. For example, wizardThenInviteId "a1" and fresh.id "a1" give true even if
    // wizardThenInviteId changes later.
    val comingFromCreate = wizardThenInviteId.value == fresh.id

    // Publish gate: a refused description sends the user back to the Details step.
    invitationPublishDescriptionRefusal(fresh.description)?.let { refusal ->
        wizardStep.intValue = EventWizard.stepIndex("details", wizardSteps.value)
        // The step index is set just above, so the refusal text is shown on the Details step where
        // the description can be edited.
        wizardError.value = refusal
        // Returning here means the local refusal never reaches invitationsScreenMutate, and no publish request is
        // sent.
        return
    }

    // The request lambda takes its token from invitationsScreenMutate instead of capturing authToken, which leaves
    // the choice of token to invitationsScreenMutate; invitationsScreenMutate also receives refreshAuthToken. refreshAfter is false
    // here. Both callbacks return early once wizardLive() is false, so results that arrive after
    // the wizard has closed leave its state untouched.
    invitationsScreenMutate(
        matchLists = matchLists,
        alert = alert,
        edits = edits,
        feedback = feedback,
        msgCostNotEditable = msgCostNotEditable,
        msgCostLocked = msgCostLocked,
        copyStrings = copyStrings,
        msgSignInAgain = msgSignInAgain,
        busyId = busyId,
        authToken = authToken,
        refreshAuthToken = refreshAuthToken,
        prefs = prefs,
        topBarActions = topBarActions,
        state = invitationsState,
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
        id = fresh.id,
        onSuccess = { outcome ->
            if (!wizardLive()) return@invitationsScreenMutate
            // The published invitation no longer needs its cached wizard draft.
            wizardDraftCache.value = wizardDraftCache.value - fresh.id
            wizardTarget.value = outcome.invitation
            attendeesHubAfterPublish(
                outcome = outcome,
                comingFromCreate = comingFromCreate,
                wizardLive = wizardLive,
                wizardError = wizardError,
                wizardThenInviteId = wizardThenInviteId,
                invitationsState = invitationsState,
                attendeesHubEmails = attendeesHubEmails,
                pendingHubInviteEmails = pendingHubInviteEmails,
                attendeesSheetTarget = attendeesSheetTarget,
            )
        },
        onError = { result ->
            if (!wizardLive()) return@invitationsScreenMutate
            // A field-level description rejection maps back onto
            // the Details step instead of the generic banner.
            val descError = result?.fieldErrors?.get("description")
            if (descError != null) {
                // This uses the same routing as the local refusal check. A server error keyed
                // "description" moves the wizard back to the Details step, whichever step it is
                // on.
                wizardStep.intValue = EventWizard.stepIndex("details", wizardSteps.value)
                // The server's own wording for the field is shown as is, replacing any earlier
                // wizard error.
                wizardError.value = descError
            } else {
                // A message from serverRefusalMessage takes priority. Only when it yields null is
                // the copy text for "mobile.wizard.error.publish" used, with the given English
                // fallback.
                wizardError.value =
                    serverRefusalMessage(copyStrings, result)
                        ?: copyText(copyStrings, "mobile.wizard.error.publish", fallback = "Couldn't publish that. Try again.")
            }
        },
        reload = false,
        request = { token ->
            client.publish(token, fresh.id, fresh.version)
        },
    )
}
