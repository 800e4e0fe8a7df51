/*
 * Carries out the viewer's choice to stop co-hosting an invitation. The confirm dialog state is
 * cleared first. Only if the invitation names the viewer as co-host is every piece of screen state
 * the class holds forwarded unchanged to invitationsScreenMutate, together with the invitation id and a
 * RemoveCohostRequest as the action to run. Beyond that one check the class holds no logic; its
 * many fields only let the shared invitation, match, polling and wizard state reach
 * invitationsScreenMutate.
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
 * Every constructor value except invitation and leaveCohostConfirm is only passed through to
 * invitationsScreenMutate. The call there uses positional arguments, so their order must match that
 * function's parameters. Adding or reordering a field means updating the call to match.
 */
internal class LeaveCohostAction(
    private val invitation: SpotkaInvitationsClient.Invitation,
    private val leaveCohostConfirm: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val client: SpotkaInvitationsClient,
    private val matchLists: MatchListFreshness,
    private val alert: DisappearingAlertController,
    private val edits: SnapshotStateMap<String, String>,
    private val feedback: SnapshotStateMap<String, String>,
    private val msgCostNotEditable: String,
    private val msgCostLocked: String,
    private val copyStrings: Map<String, String>,
    private val msgSignInAgain: String,
    private val busyId: MutableState<String?>,
    private val authToken: String,
    private val refreshAuthToken: suspend () -> String?,
    private val prefs: SharedPreferences,
    private val topBarActions: SponicaTopBarActions,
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
    private val scope: CoroutineScope,
    private val msgLoadFailed: String,
    private val rankingPollExhausted: MutableState<Boolean>,
    private val matchGeneralLoaded: MutableState<Boolean>,
    private val matchGeneralError: MutableState<String?>,
    private val matchGeneralLoading: MutableState<Boolean>,
    private val matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    private val matchGeneralLoadGeneration: MutableIntState,
    private val unpublishBlocked: MutableState<UnpublishBlockedTarget?>,
    private val costEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val wizardFinisher: EventWizardFinisher,
    private val languageEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val wizardTarget: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val wizardSession: MutableLongState,
    private val wizardThenInviteId: MutableState<String?>,
    private val profileLanguageCodes: MutableState<List<String>>,
    private val wizardOpenedDraft: MutableState<EventWizard.Draft?>,
    private val wizardDraftCache: MutableState<Map<String, EventWizard.Draft>>,
    private val wizardDraft: MutableState<EventWizard.Draft?>,
    private val wizardSteps: MutableState<List<EventWizard.Step>>,
    private val wizardDirectMode: MutableState<Boolean>,
    private val wizardSkipKeys: MutableState<Set<String>>,
    private val wizardStep: MutableIntState,
    private val wizardError: MutableState<String?>,
    private val wizardSaving: MutableState<Boolean>,
) {
    // Suspends while invitationsScreenMutate runs, so it must be launched from a coroutine. It returns
    // nothing. When the viewer is not a co-host, it returns right after closing the dialog.
    suspend operator fun invoke() {
        // The id is read once and reused both as the mutation target and inside the removal
        // request, so both refer to the same invitation.
        val id = invitation.id
        // A blank co-host user id counts as not being a co-host.
        val meAsCohost = invitation.viewer_cohost_user_id?.takeIf { it.isNotBlank() }
        // The dialog is closed before the co-host check so that it closes in every case. With
        // viewer_cohost_user_id of "  " the dialog still disappears, but no request is made.
        leaveCohostConfirm.value = null
        if (meAsCohost != null) {
            // afterAction is a reference to RemoveCohostRequest.invoke, which takes only an auth
            // token. The token is therefore supplied by whoever calls it inside invitationsScreenMutate,
            // not fixed here. The id argument and the request carry the same invitation id. They
            // are passed by name after the long positional list.
            invitationsScreenMutate(
                matchLists, alert, edits, feedback, msgCostNotEditable, msgCostLocked, copyStrings, msgSignInAgain,
                busyId, authToken, refreshAuthToken, prefs, topBarActions,
                state, deletedInvitationIds, pendingDeletionIds, consumedFocusInvitationId, localFocusInvitationId,
                selectedTab, loadGeneration, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs,
                pollBudgetMs, pollIntervalCapMs, scope, msgLoadFailed, rankingPollExhausted,
                matchGeneralLoaded, matchGeneralError, matchGeneralLoading, matchGeneralResults,
                matchGeneralLoadGeneration, client, unpublishBlocked,
                costEditor, wizardFinisher,
                languageEditor,
                wizardTarget, wizardSession, wizardThenInviteId, profileLanguageCodes, wizardOpenedDraft,
                wizardDraftCache, wizardDraft, wizardSteps, wizardDirectMode, wizardSkipKeys, wizardStep, wizardError,
                wizardSaving,
                id = id,
                request = RemoveCohostRequest(client, id, meAsCohost)::invoke,
            )
        }
    }
}
