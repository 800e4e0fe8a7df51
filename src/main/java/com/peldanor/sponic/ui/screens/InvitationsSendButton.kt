/*
 * Renders the "Send to Fern" button for one Fern target and decides what a tap does with the
 * trimmed text typed for that target. A blank message on a "modify" or "create" target only raises
 * an alert. A "create" target sends the text through the invitations client, then reloads the
 * invitations state, polls until no invitation is still ranking, and refreshes match and wizard
 * state. Any other action clears the text entry and hands everything to invokeFern. Reloads are
 * guarded by an incremented load generation, so a newer load makes this one stop writing state.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Private class whose instances are the composable function itself, so a caller can invoke it like
 * a lambda. It holds no state of its own: every MutableState, map and callback comes from outside,
 * and the click handler reads and writes them at tap time.
 */
internal class InvitationsSendButton(
    private val target: FernTarget,
    private val edits: SnapshotStateMap<String, String>,
    private val alert: DisappearingAlertController,
    private val msgFernTellCreate: String,
    private val copyStrings: Map<String, String>,
    private val scope: CoroutineScope,
    private val msgCreateFailed: String,
    private val msgSignInAgain: String,
    private val busyId: MutableState<String?>,
    private val client: SpotkaInvitationsClient,
    private val topBarActions: SponicaTopBarActions,
    private val authToken: String,
    private val refreshAuthToken: suspend () -> String?,
    private val prefs: SharedPreferences,
    private val invitationsState: MutableState<SpotkaInvitationsClient.StateResponse?>,
    private val loadGeneration: MutableState<Int>,
    private val loading: MutableState<Boolean>,
    private val refreshing: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val rankingSpinnerBudgetMs: Long,
    private val pollIntervalStartMs: Long,
    private val pollBudgetMs: Long,
    private val pollIntervalCapMs: Long,
    private val msgLoadFailed: String,
    private val rankingPollExhausted: MutableState<Boolean>,
    private val matchGeneralLoaded: MutableState<Boolean>,
    private val matchGeneralError: MutableState<String?>,
    private val matchGeneralLoading: MutableState<Boolean>,
    private val matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    private val matchLists: MatchListFreshness,
    private val matchGeneralLoadGeneration: MutableIntState,
    private val pendingDeletionIds: MutableState<Set<String>>,
    private val deletedInvitationIds: MutableState<Set<String>>,
    private val selectedTab: MutableState<Int>,
    private val consumedFocusInvitationId: MutableState<String?>,
    private val pinnedCreatedInvitationId: MutableState<String?>,
    private val localFocusInvitationId: MutableState<String?>,
    private val wizardFinisher: EventWizardFinisher,
    private val languageEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val costEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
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
    private val textEntry: MutableState<FernTarget?>,
    private val feedback: SnapshotStateMap<String, String>,
    private val msgCostNotEditable: String,
    private val msgCostLocked: String,
    private val unpublishBlocked: MutableState<UnpublishBlockedTarget?>,
    private val msgFernNoSuggestion: String,
    private val msgFernReviewFailed: String,
    private val proposal: MutableState<Pair<FernTarget, SpotkaInvitationsClient.ImproveProposal>?>,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() {
        // Only these two actions need typed text. For any other action the button stays enabled
        // with an empty message.
        val needsChangeText =
            target.action == "modify" || target.action == "create"
        // A missing entry counts as empty, so a target with no edits yet behaves like one with
        // blank text.
        val typedMessage = (edits[target.id] ?: "").trim()
        // The lambda is rebuilt only when one of these keys changes. State holders left out of the
        // list are still read through .value when the lambda runs, so they see current values
        // without being keys.
        val sendClick: () -> Unit = remember(
            typedMessage, target, alert, msgFernTellCreate, copyStrings, scope, authToken, refreshAuthToken,
            client, topBarActions, msgCreateFailed, prefs, matchLists, msgLoadFailed, wizardFinisher,
            msgSignInAgain, msgCostNotEditable, msgCostLocked, msgFernNoSuggestion, msgFernReviewFailed,
        ) {
            {
                // This repeats the button's enabled rule inside the handler, so a click that gets
                // through with blank text on a change action still only alerts.
                if (needsChangeText && typedMessage.isBlank()) {
                    // A create target uses the dedicated message. A modify target uses copy text,
                    // falling back to the literal English string when the key is absent.
                    alert(if (target.action == "create") msgFernTellCreate else copyText(copyStrings, "mobile.invitations.modify.type_empty", fallback = "Type your change above, then tap Send to Fern."))
                } else if (target.action == "create") {
                    // The whole create flow runs in one coroutine. Every early return below ends
                    // only this launch, not the composable.
                    scope.launch {
                        // Gets a usable action token before sending. A null result means no valid
                        // token could be had, and the flow stops with the sign-in alert.
                        val sendActionToken = getValidSpotkaActionToken(
                            authToken = authToken,
                            refreshAccessToken = refreshAuthToken,
                            prefs = prefs,
                            client = client,
                            topBarActions = topBarActions,
                        )
                        if (sendActionToken == null) {
                            alert(msgSignInAgain)
                        } else {
                            // Marks the wizard as busy while the send is in flight. It is cleared
                            // right after the call, whatever the result.
                            busyId.value = "wizard"
                            val sent = client.sendCreateActionToFern(sendActionToken, typedMessage)
                            busyId.value = null
                            // Only a successful send starts a reload. A failed send just shows the
                            // create-failed alert at the else branch.
                            if (sent) {
                                // Taking a new generation number here invalidates any earlier load
                                // still running. Later checks compare against this value and back
                                // off once another load has bumped it.
                                val generation = ++loadGeneration.value
                                loading.value = true
                                refreshing.value = false
                                error.value = null
                                // The read token is fetched again after the send, rather than
                                // reusing the send token.
                                val readToken = getValidSpotkaActionToken(
                                    authToken = authToken,
                                    refreshAccessToken = refreshAuthToken,
                                    prefs = prefs,
                                    client = client,
                                    topBarActions = topBarActions,
                                )
                                // Without a read token, the invitations state and match-general
                                // results are cleared, and the sign-in message goes to the screen
                                // error instead of an alert.
                                if (readToken == null) {
                                    if (generation == loadGeneration.value) {
                                        invitationsState.value = null
                                        matchGeneralLoading.value = false
                                        matchGeneralError.value = null
                                        matchGeneralResults.value = emptyList()
                                        error.value = msgSignInAgain
                                        loading.value = false
                                        refreshing.value = false
                                    }
                                } else {
                                    // On failure the state is cleared, the exception message (or
                                    // the generic load message) is shown, and the launch ends
                                    // before any generation check or polling.
                                    val loadedState = client.getState(readToken).getOrElse {
                                        if (generation == loadGeneration.value) {
                                            invitationsState.value = null
                                            error.value = it.message ?: msgLoadFailed
                                            loading.value = false
                                            refreshing.value = false
                                        }
                                        return@launch
                                    }
                                    // If another load started while getState was suspended, this
                                    // result is dropped and no state is written.
                                    if (generation != loadGeneration.value) {
                                        return@launch
                                    }
                                    invitationsState.value = loadedState
                                    // These values come from the first read and are used below
                                    // even if polling later replaces invitationsState with a newer
                                    // response.
                                    val invitations = loadedState.my_invitations
                                    val matches = loadedState.matches
                                    val fresh = matchLists
                                    // Soft-deleted invitations are ignored for the pending-action,
                                    // ranking and pruning checks below.
                                    val activeInvitations = invitations.filter { invitation -> invitation.status != "deleted" }
                                    val invitationWizard = wizardTarget.value
                                    // An invitation counts as stuck when isPendingAction holds for
                                    // its picture state and the wizard does not rule it out. With
                                    // no wizard the let yields null, and null != false admits it.
                                    // With a wizard open, "me" is excluded, as is the invitation
                                    // the wizard is editing.
                                    val stuckPendingActions = activeInvitations.filter { invitation ->
                                        isPendingAction(invitation.hero_image_status) && invitationWizard?.let { wizard ->
                                            invitation.id != "me" && wizard.id != invitation.id
                                        } != false
                                    }.map(SpotkaInvitationsClient.Invitation::id).toSet()
                                    // The stuck set replaces the pending-deletion set outright.
                                    // Those ids are then removed from the deleted set so an id is
                                    // not held in both.
                                    pendingDeletionIds.value = stuckPendingActions
                                    deletedInvitationIds.value = deletedInvitationIds.value - stuckPendingActions
                                    // Computed once after the writes above for the polling block
                                    // below. Both blocks run only while this load is still the
                                    // newest.
                                    val newerReadExists = generation != loadGeneration.value
                                    if (!newerReadExists) {
                                        // A spinner delay is spent up front only when the state
                                        // reports its ranking as still pending; polling
                                        // follows either way.
                                        val hasRanking = loadedState.ranking_pending
                                        if (hasRanking) {
                                            delay(rankingSpinnerBudgetMs)
                                        }
                                        // Poll until ranking settles, widening the interval up to the cap.
                                        var pollIntervalMs = pollIntervalStartMs
                                        var pollElapsedMs = 0L
                                        var pollExhausted = false
                                        var pollingStillCurrent = true
                                        // The interval grows by the start value on each step up to
                                        // the cap. For example, start 1000, cap 3000 and budget
                                        // 10000 give waits of 1000, 2000, 3000, 3000, 3000.
                                        // Elapsed reaches 12000, which is at least the budget, so
                                        // the loop ends with the exhausted flag set.
                                        while (pollingStillCurrent && pollElapsedMs < pollBudgetMs) {
                                            delay(pollIntervalMs)
                                            pollElapsedMs += pollIntervalMs
                                            // A failed poll turns into null and the loop keeps
                                            // waiting, so network errors only use up the budget.
                                            val refreshedState = client.getState(readToken).getOrNull()
                                            val refreshedInvitations = refreshedState?.my_invitations
                                            when {
                                                // The generation check comes first, so a superseded
                                                // load stops polling without writing the state it
                                                // just fetched.
                                                generation != loadGeneration.value -> pollingStillCurrent = false
                                                refreshedInvitations == null -> Unit
                                                // Polling goes on while the returned state reports its
                                                // ranking as pending. The first fully ranked response
                                                // replaces invitationsState and ends the loop.
                                                refreshedState.ranking_pending -> Unit
                                                else -> {
                                                    invitationsState.value = refreshedState
                                                    pollingStillCurrent = false
                                                }
                                            }
                                            // The interval widens and the exhausted flag is set
                                            // only when polling is still active. A loop that ends
                                            // because it was superseded or finished ranking
                                            // therefore leaves the flag false.
                                            if (pollingStillCurrent) {
                                                pollIntervalMs = (pollIntervalMs + pollIntervalStartMs)
                                                    .coerceAtMost(pollIntervalCapMs)
                                                if (pollElapsedMs >= pollBudgetMs) {
                                                    pollExhausted = true
                                                }
                                            }
                                        }
                                        // Written on every completed poll pass, so a success
                                        // clears a flag left set by an earlier exhausted load.
                                        if (generation == loadGeneration.value) rankingPollExhausted.value = pollExhausted
                                    }
                                    if (generation == loadGeneration.value) {
                                        // Loading is cleared before the match-general cold read,
                                        // which also receives the loading state and this read's
                                        // freshness and matches.
                                        loading.value = false
                                        completeMatchGeneralColdRead(readToken, client, fresh, matches, pendingDeletionIds, deletedInvitationIds, matchGeneralLoaded, matchGeneralError, matchGeneralLoading, matchGeneralResults, loading, matchGeneralLoadGeneration)
                                        // The invitation surface is refreshed from the first
                                        // read's invitations, and the tab, focus, editor and
                                        // wizard state holders are passed through to be updated
                                        // there.
                                        refreshInvitationSurfaceAfterRead(
                                            accessToken = readToken,
                                            prefs = prefs,
                                            client = client,
                                            invitationsState = invitationsState,
                                            invitations = invitations,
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
                                        )
                                        // Last step: pending-deletion ids are pruned to those
                                        // still present among the first read's active invitations.
                                        // An id whose invitation was removed or soft-deleted drops
                                        // out. An empty active list empties the set.
                                        pendingDeletionIds.value = pendingDeletionIds.value.filterTo(mutableSetOf()) { invitationId ->
                                            activeInvitations.any { invitation -> invitation.id == invitationId }
                                        }
                                    }
                                }
                            } else {
                                // A failed send only alerts. Load state and the generation are
                                // left untouched.
                                alert(msgCreateFailed)
                            }
                        }
                    }
                } else {
                    // Clears the text entry target before delegating, so any open entry for it is
                    // dismissed while invokeFern handles the action.
                    textEntry.value = null
                    // Every shared state holder, budget and message is forwarded along with the
                    // target and the trimmed message. invokeFern does the non-create work with the
                    // same load and polling state this class uses.
                    invokeFern(alert, msgFernTellCreate, copyStrings, client, topBarActions, scope, busyId, matchLists, edits, feedback, msgCostNotEditable, msgCostLocked, msgSignInAgain, authToken, refreshAuthToken, prefs, invitationsState, deletedInvitationIds, pendingDeletionIds, consumedFocusInvitationId, localFocusInvitationId, selectedTab, loadGeneration, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs, msgLoadFailed, rankingPollExhausted, matchGeneralLoaded, matchGeneralError, matchGeneralLoading, matchGeneralResults, matchGeneralLoadGeneration, unpublishBlocked, costEditor, wizardFinisher, languageEditor, wizardTarget, wizardSession, wizardThenInviteId, profileLanguageCodes, wizardOpenedDraft, wizardDraftCache, wizardDraft, wizardSteps, wizardDirectMode, wizardSkipKeys, wizardStep, wizardError, wizardSaving, msgFernNoSuggestion, msgFernReviewFailed, proposal, target, typedMessage = typedMessage)
                }
            }
        }
        // Disabled exactly when the message is blank for a modify or create target, matching the
        // check at the top of the click handler.
        TextButton(
            enabled = !needsChangeText || typedMessage.isNotBlank(),
            onClick = sendClick,
        ) {
            // The label comes from copy text with a fixed fallback. The test tag gives UI tests a
            // stable handle on the button.
            Text(
                copyText(copyStrings, "mobile.invitations.btn_send_change", fallback = "➤ Send to Fern"),
                modifier = Modifier.semantics { testTag = "mobile-invitations-btn-send-fern" },
            )
        }
    }
}
