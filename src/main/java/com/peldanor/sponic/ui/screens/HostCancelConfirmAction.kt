/*
 * Runs the archive step after the host confirms cancelling one invitation. The constructor only
 * stores the invitation and references to the screen's shared state; nothing happens until invoke
 * is called from a coroutine. Invoke clears the pending confirmation, then passes all that state
 * to invitationsScreenMutate, together with the invitation id and a lambda. The lambda calls client.archive with
 * the token that invitationsScreenMutate supplies and the id and version read at the start of invoke.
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

/** «Отменить приглашение» — переход в **Архив**, не физическое удаление. */
internal class HostCancelConfirmAction(
    private val invitation: SpotkaInvitationsClient.Invitation,
    private val hostCancelConfirm: MutableState<SpotkaInvitationsClient.Invitation?>,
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
    private val authToken: String?,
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
    // Because invoke is a suspend operator, a holder calls it as action() from a coroutine or
    // another suspend function. The order of its steps matters: the confirmation is cleared before
    // the suspending invitationsScreenMutate call, not after it.
    suspend operator fun invoke() {
        // These are copied into locals so that both the invitationsScreenMutate argument and the archive lambda use
        // the same id and version. The version is the one held in this invitation object, which is
        // the copy the host confirmed.
        val id = invitation.id
        val version = invitation.version
        // Setting this to null before the request starts means any reader of this state sees no
        // pending confirmation while the archive call is suspended.
        hostCancelConfirm.value = null
        // Arguments are passed by position, and their order differs from the constructor's: client
        // comes after matchGeneralLoadGeneration, and id comes last. When adding or removing
        // state, follow invitationsScreenMutate's parameter order, not the field order.
        invitationsScreenMutate(
            matchLists,
            alert,
            edits,
            feedback,
            msgCostNotEditable,
            msgCostLocked,
            copyStrings,
            msgSignInAgain,
            busyId,
            authToken,
            refreshAuthToken,
            prefs,
            topBarActions,
            state,
            deletedInvitationIds,
            pendingDeletionIds,
            consumedFocusInvitationId,
            localFocusInvitationId,
            selectedTab,
            loadGeneration,
            loading,
            refreshing,
            error,
            rankingSpinnerBudgetMs,
            pollIntervalStartMs,
            pollBudgetMs,
            pollIntervalCapMs,
            scope,
            msgLoadFailed,
            rankingPollExhausted,
            matchGeneralLoaded,
            matchGeneralError,
            matchGeneralLoading,
            matchGeneralResults,
            matchGeneralLoadGeneration,
            client,
            unpublishBlocked,
            costEditor,
            wizardFinisher,
            languageEditor,
            wizardTarget,
            wizardSession,
            wizardThenInviteId,
            profileLanguageCodes,
            wizardOpenedDraft,
            wizardDraftCache,
            wizardDraft,
            wizardSteps,
            wizardDirectMode,
            wizardSkipKeys,
            wizardStep,
            wizardError,
            wizardSaving,
            id,
        ) { token ->
            client.archive(token, id, version)
        }
    }
}
