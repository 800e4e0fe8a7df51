/*
 * Flushes the wizard's pending edits, and only when that flush reports success does it start an
 * "improve" review for the invitation the wizard was editing. The caller owns every MutableState
 * holder. The same holders go to invitationsScreenWizardFlushPending, so the target is read only
 * after the flush has run. The order is fixed: flush, then read the target, then clear it, then
 * launch the review with a FernTarget built from the invitation.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaInvitationsClient.ImproveProposal
import com.peldanor.sponic.network.SpotkaInvitationsClient.Invitation
import com.peldanor.sponic.network.SpotkaInvitationsClient.StateResponse
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import kotlinx.coroutines.CoroutineScope

/**
 * Flushes the pending wizard changes; once that succeeds, clears the wizard target and
 * starts an "improve" review for that invitation.
 */
internal suspend fun improveAfterWizardFlush(
    wizardLive: () -> Boolean,
    invitationWizardTarget: MutableState<Invitation?>,
    wizardDraft: MutableState<EventWizard.Draft?>,
    wizardSteps: MutableState<List<EventWizard.Step>>,
    wizardStepIndex: MutableIntState,
    wizardSaving: MutableState<Boolean>,
    wizardError: MutableState<String?>,
    copy: Map<String, String>,
    client: SpotkaInvitationsClient,
    token: String,
    refreshSession: suspend () -> String?,
    sync: SponicaTopBarActions,
    stateState: MutableState<SpotkaInvitationsClient.StateResponse?>,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
    scope: CoroutineScope,
    fernBusyId: MutableState<String?>,
    alert: DisappearingAlertController,
    msgFernNoSuggestion: String,
    msgFernReviewFailed: String,
    msgSignInAgain: String,
    pendingImproveRef: MutableState<Pair<FernTarget, ImproveProposal>?>,
) {
    // A false result returns at once, and this function leaves the wizard target as it is, so no
    // review starts for a flush that did not complete.
    if (!invitationsScreenWizardFlushPending(
            invitationWizardTarget = invitationWizardTarget,
            wizardDraft = wizardDraft,
            wizardSteps = wizardSteps,
            wizardStepIndex = wizardStepIndex,
            wizardSaving = wizardSaving,
            wizardError = wizardError,
            copy = copy,
            client = client,
            token = token,
            refreshSession = refreshSession,
            sync = sync,
            stateState = stateState,
            pendingDeletionIds = pendingDeletionIds,
            deletedInvitationIds = deletedInvitationIds,
            wizardLive = wizardLive,
        )
    ) {
        return
    }
    // A null target here, possibly cleared during the flush through the shared holder, ends the
    // call quietly without a review.
    val inv = invitationWizardTarget.value ?: return
    // The target is cleared before the review is launched, so this invitation is no longer the
    // wizard target while the improve call runs.
    invitationWizardTarget.value = null
    // The FernTarget carries the invitation's id and version together with the "improve" literal.
    // The final argument is passed positionally as null, after the named ones.
    invitationsScreenRunImprove(
        scope = scope,
        fernBusyId = fernBusyId,
        alert = alert,
        msgFernNoSuggestion = msgFernNoSuggestion,
        msgFernReviewFailed = msgFernReviewFailed,
        msgSignInAgain = msgSignInAgain,
        client = client,
        sync = sync,
        token = token,
        refreshSession = refreshSession,
        pendingImproveRef = pendingImproveRef,
        fernTarget = FernTarget(inv.id, inv.version, "improve"),
        null,
    )
}
