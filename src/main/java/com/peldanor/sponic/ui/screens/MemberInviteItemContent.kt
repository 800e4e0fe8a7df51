/*
 * Renders one member invitation as a lazy list row: the invite card followed by a fixed spacer.
 * The class carries the screen's shared state holders and settings so that a card action can be
 * handed to launchMutate with everything that call needs. The row checks whether it is the current
 * focus target. If so, it reports its measured size into the shared size map and attaches itself
 * to the bring-into-view requester. A mutation error that carries a closed-invite code removes the
 * invite from the shared state and rewrites the per-user cached copy; other errors only raise an
 * alert.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaInvitationsStateCache
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.CoroutineScope

/**
 * Lazy list item for one member invitation: the invite card followed by spacing.
 * When this invite is the focus target, its measured size is recorded in [focusTargetSizes]
 * and the card is attached to [focusBringIntoViewRequester].
 */
internal class MemberInviteItemContent(
    private val effectiveFocusTab: Int,
    private val effectiveFocusInvitationId: String?,
    private val invite: SpotkaInvitationsClient.MemberInvite,
    private val authToken: String?,
    private val fullScreenEvent: String?,
    private val copyStrings: Map<String, String>,
    private val onOpenFullScreenEvent: (String) -> Unit,
    private val focusBringIntoViewRequester: BringIntoViewRequester,
    private val scope: CoroutineScope,
    private val refreshAuthToken: suspend () -> String?,
    private val matchLists: MatchListFreshness,
    private val alert: DisappearingAlertController,
    private val prefs: SharedPreferences,
    private val topBarActions: SponicaTopBarActions,
    private val client: SpotkaInvitationsClient,
    private val msgLoadFailed: String,
    private val msgCostNotEditable: String,
    private val msgCostLocked: String,
    private val wizardFinisher: EventWizardFinisher,
    private val msgSignInAgain: String,
    private val context: Context,
    private val msgNoMapApp: String,
    private val busyId: MutableState<String?>,
    private val focusTargetSizes: SnapshotStateMap<String, IntSize>,
    private val state: MutableState<SpotkaInvitationsClient.StateResponse?>,
    private val edits: SnapshotStateMap<String, String>,
    private val feedback: SnapshotStateMap<String, String>,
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
    private val matchGeneralLoadGeneration: MutableIntState,
    private val unpublishBlocked: MutableState<UnpublishBlockedTarget?>,
    private val costEditor: MutableState<SpotkaInvitationsClient.Invitation?>,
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
    // Called once per list item inside the lazy list's item scope. All labels, callbacks and
    // modifiers are rebuilt or remembered here on each composition before MemberInviteCard is
    // emitted.
    @Composable
    fun Content(lazyItemScope: LazyItemScope) {
        // This row is the target only when all three conditions hold: the focus tab is 1, the
        // focus id is non-blank, and the id equals this invite's id. For example, tab 0 with a
        // matching id gives false, and tab 1 with a blank id gives false.
        val isTarget = effectiveFocusTab == 1 &&
            !effectiveFocusInvitationId.isNullOrBlank() &&
            invite.invitation_id == effectiveFocusInvitationId
        // Each label is looked up by its copy key in copyStrings, and the English string is passed
        // as the fallback argument.
        val invitedByLabel = copyText(
            copyStrings,
            "mobile.invitations.invited_by",
            fallback = "You've been invited by",
        )
        val joinLabel = copyText(copyStrings, "mobile.invitations.join.cta", fallback = "Join")
        val hideLabel = copyText(
            copyStrings,
            "mobile.invitations.pass_event",
            fallback = "Hide",
        )
        // Only the row whose invitation id matches busyId shows as busy, so the other rows stay
        // usable while one mutation is in flight.
        val memberBusy = busyId.value == invite.invitation_id

        // No "open full screen" action while the full-screen event is already shown.
        val openFullScreen = if (fullScreenEvent != null) null
        else {
            // Keyed on the callback and the invite, this lambda keeps the same instance across
            // recompositions until either of them changes.
            remember(onOpenFullScreenEvent, invite) {
                {
                    onOpenFullScreenEvent(invite.invitation_id)
                }
            }
        }
        val openFullScreenLabel = copyText(
            copyStrings,
            "mobile.invitations.open_full_screen",
            fallback = "Open full screen",
        )

        // The impression surface is "event_full_screen" while a full-screen event is shown, and
        // "invitations" otherwise.
        var targetModifier: Modifier = impressionModifier(
            authToken,
            invite.invitation_id,
            if (fullScreenEvent != null) "event_full_screen" else "invitations",
            false,
        )
        if (isTarget) {
            // This is keyed only on the invite, so the map writer stays stable while the invite is
            // unchanged. The size is stored under this invite's id, which means a later
            // measurement overwrites the earlier one.
            val recordFocusTargetSize: (IntSize) -> Unit =
                remember(invite) {
                    {
                        focusTargetSizes[invite.invitation_id] = it
                    }
                }
            // The focused card publishes its size and can be brought into view.
            targetModifier = targetModifier
                .onSizeChanged(recordFocusTargetSize)
                .bringIntoViewRequester(focusBringIntoViewRequester)
        }
        // The action handler is rebuilt whenever any listed input changes, so a new auth token or
        // a new language strings map reaches the next action. The action string is passed through
        // unchanged to memberInviteMutation.
        val onMemberInviteAction = remember(
            invite,
            scope,
            authToken,
            refreshAuthToken,
            matchLists,
            alert,
            prefs,
            topBarActions,
            copyStrings,
            client,
            msgLoadFailed,
            msgCostNotEditable,
            msgCostLocked,
            wizardFinisher,
            msgSignInAgain,
        ) {
            { action: String ->
                val id = memberInviteIdKey(invite.invitation_id)
                // If memberInviteIdKey yields a blank id, the action is dropped silently: no
                // mutation is launched and no alert is shown.
                if (id.isNotBlank()) {
                    // The arguments are passed positionally, so their order must match
                    // launchMutate's parameter list. The call passes reloadAfter = false. Instead,
                    // the mutation block gets a getter and a setter for the shared state, and the
                    // block receives the cached token from launchMutate.
                    launchMutate(
                        scope, busyId, matchLists, alert, edits, feedback,
                        msgCostNotEditable, msgCostLocked, copyStrings, msgSignInAgain,
                        authToken,
                        refreshAuthToken, prefs, topBarActions, state,
                        deletedInvitationIds, pendingDeletionIds,
                        consumedFocusInvitationId, localFocusInvitationId, selectedTab, loadGeneration,
                        loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs,
                        pollBudgetMs, pollIntervalCapMs, msgLoadFailed, rankingPollExhausted,
                        matchGeneralLoaded, matchGeneralError, matchGeneralLoading, matchGeneralResults,
                        matchGeneralLoadGeneration, client,
                        unpublishBlocked,
                        costEditor, wizardFinisher,
                        languageEditor, wizardTarget, wizardSession,
                        wizardThenInviteId, profileLanguageCodes, wizardOpenedDraft, wizardDraftCache, wizardDraft,
                        wizardSteps, wizardDirectMode, wizardSkipKeys, wizardStep, wizardError, wizardSaving,
                        invitationId = id,
                        onError = { err: SpotkaInvitationsClient.Result.Error? ->
                            if (err == null) {
                                // A null error is treated as a sign-in problem, and the
                                // sign-in-again message is shown.
                                alert(msgSignInAgain)
                            } else if (isClosedMemberInviteCode(err.errorCode)) {
                                // The invite is closed: drop it locally and refresh the cached state.
                                val next = dropMemberInvite(state.value, id)
                                // Assigning the result of dropMemberInvite publishes the reduced
                                // state to every reader of the shared state holder at once.
                                state.value = next
                                // The cache is keyed by the user id from prefs.
                                val uid = cacheUserId(prefs)
                                // The write is skipped when the user id is empty or the dropped
                                // state is null, so the cache keeps whatever it held before. It is
                                // also keyed by the current top bar language code, so each
                                // language has its own cached state.
                                if (uid.isNotEmpty() && next != null) {
                                    SpotkaInvitationsStateCache.write(
                                        prefs,
                                        uid,
                                        topBarActions.language.code,
                                        next
                                    )
                                }
                            } else {
                                // Any other error code is turned into text by errorText, using the
                                // code and the server message, and then shown as a disappearing
                                // alert.
                                alert(
                                    errorText(copyStrings, err.errorCode, err.message)
                                )
                            }
                        },
                        reloadAfter = false,
                    ) { cachedToken ->
                        memberInviteMutation(
                            client = client,
                            cachedToken = cachedToken,
                            inviteId = id,
                            action = action,
                            invite = invite,
                            state = { state.value },
                            setState = { state.value = it },
                        )
                    }
                }
            }
        }
        // The location handler is remembered against the context, the alert controller and the
        // no-map-app message, and forwards all three along with the chosen location to openMaps.
        val openMemberInviteLocation = remember(context, alert, msgNoMapApp) {
            { location: SpotkaInvitationsClient.LocationCandidate ->
                openMaps(context, alert, msgNoMapApp, location)
            }
        }
        // The join action is always given a null disabled reason here. openFullScreen is null
        // while a full-screen event is shown, which removes that action from the card.
        MemberInviteCard(
            invite = invite,
            invitedByLabel = invitedByLabel,
            joinLabel = joinLabel,
            joinDisabledReason = null,
            hideLabel = hideLabel,
            busy = memberBusy,
            modifier = targetModifier,
            openFullScreen = openFullScreen,
            openFullScreenLabel = openFullScreenLabel,
            copyStrings = copyStrings,
            openFullScreenLocation = openMemberInviteLocation,
            onAction = onMemberInviteAction
        )

        // The spacer follows every card, including the last one, so items are separated by
        // SponicaSpacing.step3.
        Spacer(modifier = lazyItemScope.run { Modifier.height(SponicaSpacing.step3) })
    }
}
