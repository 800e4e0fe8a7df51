/*
 * Renders one lazy-list item for the invitations screen from a holder that keeps every piece of
 * screen state by reference, so reads and writes here land in the caller's Compose state. The last
 * loaded server state (current) drives all three blocks. When fullScreenEvent is set, it narrows
 * each block to one invitation: the track record is hidden, attendance cards are limited to that
 * invitation and the section gets only that row. Attendance marks live in attendancePresent until
 * a submit turns them into participant marks sent through launchMutate and
 * client.confirmEncounter. The rest of the state goes unchanged to
 * InvitationsScreenSectionContent.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SectionGroup
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicaSpacing

/**
 * Emits the invitations list item: the viewer's track record, the attendance cards that are due
 * and the invitations section.
 */
internal class InvitationsScreenItemContent(
    private val current: SpotkaInvitationsClient.StateResponse?,
    private val fullScreenEvent: String?,
    private val copyStrings: Map<String, String>,
    private val attendancePresent: SnapshotStateMap<String, MutableMap<String, Boolean>>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val authToken: String,
    private val refreshAuthToken: suspend () -> String?,
    private val matchLists: MatchListFreshness,
    private val alert: DisappearingAlertController,
    private val prefs: android.content.SharedPreferences,
    private val topBarActions: SponicaTopBarActions,
    private val client: SpotkaInvitationsClient,
    private val msgLoadFailed: String,
    private val msgCostNotEditable: String,
    private val msgCostLocked: String,
    private val wizardFinisher: com.peldanor.sponic.model.EventWizardFinisher,
    private val msgSignInAgain: String,
    private val busyIdState: MutableState<String?>,
    private val edits: SnapshotStateMap<String, String>,
    private val feedback: SnapshotStateMap<String, String>,
    private val stateState: MutableState<SpotkaInvitationsClient.StateResponse?>,
    private val deletedInvitationIdsState: MutableState<Set<String>>,
    private val pendingDeletionIdsState: MutableState<Set<String>>,
    private val consumedFocusInvitationIdState: MutableState<String?>,
    private val localFocusInvitationIdState: MutableState<String?>,
    private val selectedTabState: MutableState<Int>,
    private val loadGenerationState: MutableState<Int>,
    private val loadingState: MutableState<Boolean>,
    private val refreshingState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val rankingSpinnerBudgetMs: Long,
    private val pollIntervalStartMs: Long,
    private val pollBudgetMs: Long,
    private val pollIntervalCapMs: Long,
    private val rankingPollExhaustedState: MutableState<Boolean>,
    private val matchGeneralLoadedState: MutableState<Boolean>,
    private val matchGeneralErrorState: MutableState<String?>,
    private val matchGeneralLoadingState: MutableState<Boolean>,
    private val matchGeneralResultsState: MutableState<List<SpotkaInvitationsClient.Match>>,
    private val matchGeneralLoadGenerationState: androidx.compose.runtime.MutableIntState,
    private val unpublishBlockedState: MutableState<UnpublishBlockedTarget?>,
    private val costEditorState: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val languageEditorState: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val wizardTargetState: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val wizardSessionState: androidx.compose.runtime.MutableLongState,
    private val wizardThenInviteIdState: MutableState<String?>,
    private val profileLanguageCodesState: MutableState<List<String>>,
    private val wizardOpenedDraftState: MutableState<com.peldanor.sponic.model.EventWizard.Draft?>,
    private val wizardDraftCacheState: MutableState<Map<String, com.peldanor.sponic.model.EventWizard.Draft>>,
    private val wizardDraftState: MutableState<com.peldanor.sponic.model.EventWizard.Draft?>,
    private val wizardStepsState: MutableState<List<com.peldanor.sponic.model.EventWizard.Step>>,
    private val wizardDirectModeState: MutableState<Boolean>,
    private val wizardSkipKeysState: MutableState<Set<String>>,
    private val wizardStepState: androidx.compose.runtime.MutableIntState,
    private val wizardErrorState: MutableState<String?>,
    private val wizardSavingState: MutableState<Boolean>,
    private val pinnedCreatedInvitationIdState: MutableState<String?>,
    private val ideasClient: SpotkaIdeasClient,
    private val pendingInterestsSearchIdeas: Boolean,
    private val onConsumePendingInterestsSearchIdeas: () -> Unit,
    private val pendingAutoSearchIdeas: Boolean,
    private val onConsumePendingAutoSearchIdeas: () -> Unit,
    private val msgIdeasLoadSignIn: String,
    private val meetPrefsSavingState: MutableState<Boolean>,
    private val ideasStateState: MutableState<SpotkaIdeasClient.ListResponse?>,
    private val ideasLoadGenerationState: MutableState<Int>,
    private val ideasLoadingState: MutableState<Boolean>,
    private val ideasRefreshingState: MutableState<Boolean>,
    private val ideasErrorState: MutableState<String?>,
    private val ideasBetaGatedState: MutableState<Boolean>,
    private val ideasSearchingState: MutableState<Boolean>,
    private val ideasRankPendingState: MutableState<Boolean>,
    private val decidedSuggestionIdsState: MutableState<Set<String>>,
    private val effectiveFocusTab: Int,
    private val effectiveFocusInvitationId: String?,
    private val context: android.content.Context,
    private val focusBringIntoViewRequester: androidx.compose.foundation.relocation.BringIntoViewRequester,
    private val onOpenFullScreenEvent: (String) -> Unit,
    private val msgNoMapApp: String,
    private val lifecycleBusyIdState: MutableState<String?>,
    private val heroEditorState: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val heroEditorErrorState: MutableState<String?>,
    private val heroBriefAttireState: MutableState<String>,
    private val heroBriefSceneState: MutableState<String>,
    private val heroBriefStyleState: MutableState<String>,
    private val heroBriefFingerprintState: MutableState<String?>,
    private val hostCancelState: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val hostCancelOpenInviteState: MutableState<Boolean>,
    private val attendeesHubEmails: SnapshotStateList<String>,
    private val pendingHubInviteEmailsState: MutableState<Pair<String, List<String>>?>,
    private val attendeesSheetTargetState: MutableState<AttendeesSheetTarget?>,
    private val showNotifRationaleState: MutableState<Boolean>,
    private val deleteDraftTargetState: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val leaveCohostConfirmState: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val focusTargetSizes: SnapshotStateMap<String, IntSize>,
    private val cohostEmailState: MutableState<String>,
    private val cohostEmailFromContactsState: MutableState<Boolean>,
    private val cohostTargetState: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val contactsPickerInvitationState: MutableState<SpotkaInvitationsClient.Invitation?>,
    private val contactsGuestEmailListState: MutableState<List<String>>,
    private val showContactsSettingsHintState: MutableState<Boolean>,
    private val showContactsOfferState: MutableState<Boolean>,
) {
    // As an operator, the holder is called like a function from a LazyItemScope. Each call
    // re-reads the current state values, so a recomposition sees the latest busy id, pinned id and
    // attendance marks.
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        // Children stack top to bottom in a fixed order: the track record, then each due
        // attendance card followed by a spacer, then the invitations section.
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The track record belongs only to the list view. With a focused event, or before any
            // state has loaded, rel stays null and nothing is drawn for it.
            val rel =
                if (current != null && fullScreenEvent == null) {
                    current.viewer_reliability
                } else {
                    null
                }
            // The spacer sits inside this check, so a hidden track record leaves no gap above the
            // attendance cards.
            if (rel != null) {
                YourTrackRecord(rel = rel, s = copyStrings)
                Spacer(Modifier.height(SponicaSpacing.step3))
            }

            // A missing state and a null attendance_due both give an empty list, so the loop below
            // draws no cards and adds no spacers.
            val attendanceDue = current?.attendance_due ?: emptyList()
            // Without a focused event every due entry passes. With one, only entries whose
            // invitation_id equals it remain: focus "a" keeps the entry for invitation "a" and
            // drops one for "b".
            val filteredDue =
                attendanceDue.filter { due ->
                    fullScreenEvent == null || due.invitation_id == fullScreenEvent
                }
            for (due in filteredDue) {
                // Seeds an empty map for the encounter on first render so the card always receives
                // one. onToggle repeats the same getOrPut, writes one user's flag into a copy and
                // puts the copy under its key, because the inner MutableMap is not snapshot state and
                // only the outer SnapshotStateMap is observed; it records no change when the value
                // put back equals the one it holds. onReset swaps in a fresh empty map,
                // returning every participant to the present default.
                val present = attendancePresent.getOrPut(due.encounter_id) { mutableMapOf() }
                // On submit, each participant becomes a (user_id, "attended" or "no_show") pair,
                // and a missing flag counts as attended. For example, participants u1 and u2 with
                // marks {u2=false} give u1 attended and u2 no_show. The marks are built before
                // launchMutate is called, so toggles made afterwards do not change this request.
                // The encounter id passed last is the same value busy compares with busyIdState.
                // The request lambda sends the marks to confirmEncounter with a null vibe outcome.
                AttendanceDueCard(
                    entry = due,
                    present = present,
                    busy = busyIdState.value == due.encounter_id,
                    s = copyStrings,
                    onToggle = { uid, here ->
                        val m = attendancePresent.getOrPut(due.encounter_id) { mutableMapOf() }.toMutableMap()
                        m[uid] = here
                        attendancePresent[due.encounter_id] = m
                    },
                    onReset = {
                        attendancePresent[due.encounter_id] = mutableMapOf()
                    },
                    onSubmit = {
                        val participants = due.participants ?: emptyList()
                        val presentMap = attendancePresent[due.encounter_id] ?: emptyMap<String, Boolean>()
                        val marks =
                            participants.map { p ->
                                val here = presentMap[p.user_id] ?: true
                                (p.user_id to (if (here) "attended" else "no_show"))
                            }
                        launchMutate(
                            scope,
                            busyIdState,
                            matchLists,
                            alert,
                            edits,
                            feedback,
                            msgCostNotEditable,
                            msgCostLocked,
                            copyStrings,
                            msgSignInAgain,
                            authToken,
                            refreshAuthToken,
                            prefs,
                            topBarActions,
                            stateState,
                            deletedInvitationIdsState,
                            pendingDeletionIdsState,
                            consumedFocusInvitationIdState,
                            localFocusInvitationIdState,
                            selectedTabState,
                            loadGenerationState,
                            loadingState,
                            refreshingState,
                            errorState,
                            rankingSpinnerBudgetMs,
                            pollIntervalStartMs,
                            pollBudgetMs,
                            pollIntervalCapMs,
                            msgLoadFailed,
                            rankingPollExhaustedState,
                            matchGeneralLoadedState,
                            matchGeneralErrorState,
                            matchGeneralLoadingState,
                            matchGeneralResultsState,
                            matchGeneralLoadGenerationState,
                            client,
                            unpublishBlockedState,
                            costEditorState,
                            wizardFinisher,
                            languageEditorState,
                            wizardTargetState,
                            wizardSessionState,
                            wizardThenInviteIdState,
                            profileLanguageCodesState,
                            wizardOpenedDraftState,
                            wizardDraftCacheState,
                            wizardDraftState,
                            wizardStepsState,
                            wizardDirectModeState,
                            wizardSkipKeysState,
                            wizardStepState,
                            wizardErrorState,
                            wizardSavingState,
                            due.encounter_id,
                        ) { token ->
                            client.confirmEncounter(
                                token,
                                due.encounter_id,
                                confirmVibeOutcome = null,
                                participantMarks = marks,
                            )
                        }
                    },
                )
                // One spacer per card, so n due cards add n gaps before the section.
                Spacer(Modifier.height(SponicaSpacing.step3))
            }

            // Builds the list of the viewer's own invitations for the section. In the focused
            // branch, the list is only an id match on the raw list, with no live filtering,
            // sorting, pinning or loading frame.
            val mine =
                if (fullScreenEvent == null) {
                    // "__create__" and "__import__" are busy-id values set apart from encounter
                    // ids and mark a create or import in progress. Either one switches the list
                    // into its loading frame below.
                    val createLoadingMine =
                        busyIdState.value == "__create__" ||
                            busyIdState.value == "__import__"
                    // The steps run in a set order: non-live invitations are dropped first, the
                    // rest are sorted, and only then does pinInvitationFirst act on the pinned
                    // created invitation. The pin is therefore applied to the already sorted list.
                    val sorted =
                        pinInvitationFirst(
                            sortMineInvitations(
                                filterLiveMineInvitations(current?.my_invitations ?: emptyList()),
                            ),
                            pinnedCreatedInvitationIdState.value,
                        )
                    // pinnedInvitation is looked up in the filtered and sorted list, not the raw
                    // server list. It is null when no id is pinned or when the pinned invitation
                    // was removed by filterLiveMineInvitations.
                    mineInvitationsForCreateLoadingFrame(
                        ordered = sorted,
                        createLoading = createLoadingMine,
                        pinnedInvitation =
                            sorted.find { it.id == pinnedCreatedInvitationIdState.value },
                    )
                } else {
                    // Single-event focus: render only the targeted row.
                    (current?.my_invitations ?: emptyList()).filter { it.id == fullScreenEvent }
                }
            SectionGroup(label = "") {
                // Arguments go by position, and many neighbours share a type, such as several
                // MutableState<Boolean>, MutableState<String?> and String messages. A reordering
                // here or in InvitationsScreenSectionContent's parameter list can still compile
                // while wiring the wrong state, so keep the two lists matched whenever either
                // changes. mine is the only value computed in this class; everything else is
                // forwarded from the constructor as is.
                MineInvitationsSection(
                    fullScreenEvent, current, copyStrings, scope, authToken, refreshAuthToken,
                    ideasClient, matchLists, client, prefs, topBarActions, msgLoadFailed,
                    pendingInterestsSearchIdeas, onConsumePendingInterestsSearchIdeas,
                    pendingAutoSearchIdeas, onConsumePendingAutoSearchIdeas,
                    msgIdeasLoadSignIn, alert, meetPrefsSavingState,
                    ideasStateState, stateState, loadGenerationState, loadingState, refreshingState, errorState,
                    rankingSpinnerBudgetMs, pollIntervalStartMs, pollBudgetMs, pollIntervalCapMs,
                    rankingPollExhaustedState, matchGeneralLoadedState,
                    matchGeneralErrorState, matchGeneralLoadingState, matchGeneralResultsState,
                    matchGeneralLoadGenerationState, pendingDeletionIdsState,
                    deletedInvitationIdsState, ideasLoadGenerationState,
                    ideasLoadingState, ideasRefreshingState, ideasErrorState, ideasBetaGatedState,
                    ideasSearchingState, ideasRankPendingState, decidedSuggestionIdsState,
                    msgCostNotEditable, msgCostLocked, wizardFinisher, msgSignInAgain,
                    busyIdState, selectedTabState, consumedFocusInvitationIdState,
                    pinnedCreatedInvitationIdState, localFocusInvitationIdState,
                    languageEditorState, costEditorState, wizardTargetState,
                    wizardSessionState, wizardThenInviteIdState, profileLanguageCodesState,
                    wizardOpenedDraftState, wizardDraftCacheState, wizardDraftState, wizardStepsState,
                    wizardDirectModeState, wizardSkipKeysState, wizardStepState,
                    wizardErrorState, wizardSavingState, edits, feedback,
                    unpublishBlockedState, mine, effectiveFocusTab, effectiveFocusInvitationId,
                    context, focusBringIntoViewRequester, onOpenFullScreenEvent, msgNoMapApp,
                    lifecycleBusyIdState, heroEditorState, heroEditorErrorState,
                    heroBriefAttireState, heroBriefSceneState, heroBriefStyleState,
                    heroBriefFingerprintState, hostCancelState, hostCancelOpenInviteState,
                    attendeesHubEmails, pendingHubInviteEmailsState, attendeesSheetTargetState,
                    showNotifRationaleState, deleteDraftTargetState, leaveCohostConfirmState,
                    focusTargetSizes, cohostEmailState, cohostEmailFromContactsState,
                    cohostTargetState, contactsPickerInvitationState, contactsGuestEmailListState,
                    showContactsSettingsHintState, showContactsOfferState,
                )
            }
        }
    }
}
