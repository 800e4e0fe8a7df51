/*
 * Draws the mode picker's primary button and decides what a click does with the chosen FernTarget.
 * A click always clears the picker first, then branches on the target's action string. A "create"
 * action starts a coroutine in the caller's scope and passes every shared screen, polling,
 * match-list and wizard state holder to createNewInvitation, which reads and writes them directly.
 * Any other action looks up the target's title in the loaded invitations and hands id, title and
 * action to onSpeakToFern. The function holds no state of its own; it only forwards the caller's
 * holders, so their owner must keep them alive across recompositions.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Primary button of the mode picker: closes the picker, then either creates a new
 * invitation (`create`) or hands the target invitation and its title to speak-to-Fern.
 */
@Composable
internal fun InvitationsScreenPrimaryButtonContent(
    target: FernTarget,
    scope: CoroutineScope,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    client: SpotkaInvitationsClient,
    topBarActions: SponicaTopBarActions,
    alert: DisappearingAlertController,
    msgCreateFailed: String,
    prefs: SharedPreferences,
    copyStrings: Map<String, String>,
    matchLists: MatchListFreshness,
    msgLoadFailed: String,
    wizardFinisher: EventWizardFinisher,
    msgSignInAgain: String,
    onSpeakToFern: (targetId: String, title: String?, mode: String) -> Unit,
    modePicker: MutableState<FernTarget?>,
    busyId: MutableState<String?>,
    invitationsState: MutableState<SpotkaInvitationsClient.StateResponse?>,
    loadGeneration: MutableState<Int>,
    loading: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    error: MutableState<String?>,
    rankingSpinnerBudgetMs: Long,
    pollIntervalStartMs: Long,
    pollBudgetMs: Long,
    pollIntervalCapMs: Long,
    rankingPollExhausted: MutableState<Boolean>,
    matchGeneralLoaded: MutableState<Boolean>,
    matchGeneralError: MutableState<String?>,
    matchGeneralLoading: MutableState<Boolean>,
    matchGeneralResults: MutableState<List<SpotkaInvitationsClient.Match>>,
    matchGeneralLoadGeneration: MutableIntState,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
    selectedTab: MutableState<Int>,
    consumedFocusInvitationId: MutableState<String?>,
    pinnedCreatedInvitationId: MutableState<String?>,
    localFocusInvitationId: MutableState<String?>,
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
    // The click lambda is rebuilt only when one of the listed keys changes. The MutableState
    // holders are read through .value at click time, so a click sees their current contents
    // without a rebuild.
    val onClick: () -> Unit = remember(scope, authToken, refreshAuthToken, client, topBarActions, alert, prefs, msgCreateFailed, msgSignInAgain, msgLoadFailed, copyStrings, matchLists, wizardFinisher, target, onSpeakToFern) {
        {
            // The picker is dismissed before either branch, so it closes even while creation is
            // still suspended or after it fails.
            modePicker.value = null
            // Only the exact string "create" takes this path. Every other action value, such as a
            // mode name, falls through to the speak-to-Fern branch.
            if (target.action == "create") {
                // Creation runs in the caller's scope rather than in this composable, so it
                // continues after the picker leaves composition. It is cancelled only when that
                // scope is cancelled.
                scope.launch {
                    // createNewInvitation gets the same state holders the screen renders from, so
                    // it can show busy, loading and error states and open the wizard. No result
                    // comes back here; every effect happens through those holders, alert and
                    // onSpeakToFern.
                    createNewInvitation(
                        onSpeakToFern = onSpeakToFern,
                        alert = alert,
                        msgCreateFailed = msgCreateFailed,
                        msgSignInAgain = msgSignInAgain,
                        busyId = busyId,
                        client = client,
                        topBarActions = topBarActions,
                        authToken = authToken,
                        refreshAuthToken = refreshAuthToken,
                        prefs = prefs,
                        invitationsState = invitationsState,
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
                        copyStrings = copyStrings,
                        matchLists = matchLists,
                        matchGeneralLoadGeneration = matchGeneralLoadGeneration,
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
                }
            } else {
                // The title is null when the state has not loaded or no row in my_invitations has
                // target.id. If several rows match, the first one wins. For example, target id "x"
                // with rows [("y", "Tea"), ("x", "Walk")] gives "Walk".
                val title = invitationsState.value?.my_invitations?.firstOrNull { row -> row.id == target.id }?.title
                // The target's action is passed on as the speak-to-Fern mode.
                onSpeakToFern(target.id, title, target.action)
            }
        }
    }
    // The button uses the theme's shared button shape, so it matches the other primary buttons.
    SponicaPrimaryButton(
        onClick = onClick,
        shape = SponicShapes.button,
    ) {
        // The label comes from primaryButtonLabel and the copy strings, and is limited to one line
        // with an ellipsis. A long translation therefore cannot make the button grow taller.
        Text(
            primaryButtonLabel(copyStrings),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
