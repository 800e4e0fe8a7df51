/*
 * Renders one pending co-host invitation in a lazy list and connects its accept and decline
 * buttons to a server request. The class only carries state: its constructor takes the screen's
 * shared state holders, messages, client and polling limits, and invoke passes all of them
 * unchanged to launchMutate together with this invite's id. The request itself is the trailing
 * lambda. It receives a bearer token and calls respondCohostInvite, so obtaining the token and any
 * follow-up work on the shared state are left to launchMutate. Reading busyId during composition
 * ties this item's busy flag to whatever later writes that holder.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.CoroutineScope

/**
 * Lazy list item showing a pending co-host invitation with accept/decline actions.
 */
internal class CoHostInviteItemContent(
    private val invite: SpotkaInvitationsClient.CoHostInvite,
    private val copyStrings: Map<String, String>,
    private val scope: CoroutineScope,
    private val authToken: String?,
    private val refreshAuthToken: suspend () -> String?,
    private val matchLists: MatchListFreshness,
    private val alert: DisappearingAlertController,
    private val prefs: SharedPreferences,
    private val topBarActions: SponicaTopBarActions?,
    private val client: SpotkaInvitationsClient,
    private val msgLoadFailed: String,
    private val msgCostNotEditable: String,
    private val msgCostLocked: String,
    private val wizardFinisher: EventWizardFinisher?,
    private val msgSignInAgain: String,
    private val busyId: MutableState<String?>,
    private val edits: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>,
    private val feedback: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>,
    private val state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    private val deletedInvitationIds: MutableState<Set<String>>,
    private val pendingDeletionIds: MutableState<Set<String>>,
    private val consumedFocusInvitationId: MutableState<String?>,
    private val localFocusInvitationId: MutableState<String?>,
    private val selectedTab: MutableState<Int>,
    private val loadGeneration: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val rankingSpinnerBudgetMs: Long,
    private val pollIntervalStartMs: Long,
    private val pollBudgetMs: Long,
    private val pollIntervalCapMs: Long,
    private val rankingPollExhausted: MutableState<Boolean>,
    private val matchGeneralLoaded: MutableState<Boolean>,
    private val matchGeneralError: MutableState<String?>,
    private val matchGeneralLoading: MutableState<Boolean>,
    private val matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    private val matchGeneralLoadGeneration: androidx.compose.runtime.MutableIntState,
    private val unpublishBlocked: MutableState<UnpublishBlockedTarget?>,
    private val costEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val languageEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val wizardTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val wizardSession: androidx.compose.runtime.MutableLongState,
    private val wizardThenInviteId: MutableState<String?>,
    private val profileLanguageCodes: MutableState<List<String>>,
    private val wizardOpenedDraft: MutableState<EventWizard.Draft?>,
    private val wizardDraftCache: MutableState<Map<String, EventWizard.Draft>>,
    private val wizardDraft: MutableState<EventWizard.Draft?>,
    private val wizardSteps: MutableState<List<EventWizard.Step>>,
    private val wizardDirectMode: MutableState<Boolean>,
    private val wizardSkipKeys: MutableState<Set<String>>,
    private val wizardStep: androidx.compose.runtime.MutableIntState,
    private val wizardError: MutableState<String?>,
    private val wizardSaving: MutableState<Boolean>,
) {
    @Composable operator fun invoke(itemScope: LazyItemScope) {
        // Each visible string is looked up in copyStrings under a fixed key, with an English
        // fallback passed alongside. The invite text, accept label and decline label therefore
        // follow the loaded copy whenever that map supplies them. These values are read during
        // composition, so a new copyStrings map recomposes this item with fresh labels.
        val s = copyText(copyStrings, "mobile.invitations.cohost_invite", fallback = "invited you to co-host")
        val accept = copyText(copyStrings, "mobile.common.accept", fallback = "Accept")
        val decline = copyText(copyStrings, "mobile.common.decline", fallback = "Decline")
        // coHostBusy is true only while the single shared busyId equals this invite's
        // invitation_id. For example, if busyId holds the id of another invitation, coHostBusy is
        // false here. Because busyId holds one String, at most one invitation id on the screen can
        // match at a time.
        val coHostBusy = busyId.value == invite.invitation_id
        // The handler is rebuilt only when one of the listed keys changes, such as a new token,
        // client or invite. Holders like busyId, edits and state are captured as references, so
        // later changes to their values are seen without rebuilding the lambda. Inside the lambda,
        // accept is the Boolean argument and shadows the accept label above, so
        // respondCohostInvite receives true or false, not the button text. invite.invitation_id is
        // passed twice: once as invitationId to launchMutate and once inside the request, so both
        // refer to the same invitation.
        val onCoHostRespond: (Boolean) -> Unit = remember(scope, authToken, refreshAuthToken, matchLists, alert, prefs, topBarActions, copyStrings, client, msgLoadFailed, msgCostNotEditable, msgCostLocked, wizardFinisher, msgSignInAgain, invite) {
            { accept: Boolean ->
                launchMutate(
                    scope = scope,
                    busyId = busyId,
                    matchLists = matchLists,
                    alert = alert,
                    edits = edits,
                    feedback = feedback,
                    msgCostNotEditable = msgCostNotEditable,
                    msgCostLocked = msgCostLocked,
                    copyStrings = copyStrings,
                    msgSignInAgain = msgSignInAgain,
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
                    invitationId = invite.invitation_id,
                ) { token ->
                    client.respondCohostInvite(
                        authToken = token,
                        id = invite.invitation_id,
                        accept = accept,
                    )
                }
            } }
        // The card receives the resolved texts, the busy flag computed above and onCoHostRespond.
        // The Boolean the card passes to onRespond becomes the accept flag sent to
        // respondCohostInvite. This call does not filter the invite, so which invitations appear
        // in the list is decided by the caller that builds the items.
        CoHostInviteCard(
            it = invite,
            inviteText = s,
            acceptLabel = accept,
            declineLabel = decline,
            busy = coHostBusy,
            onRespond = onCoHostRespond,
        )
        // A fixed vertical gap of SponicaSpacing.step3 follows every card, including the last one,
        // so consecutive invite items are spaced evenly within the list.
        Spacer(Modifier.height(SponicaSpacing.step3))
    }

}
