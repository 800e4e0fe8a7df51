/*
 * After an idea was turned into an invitation (convert_to_invitation), finds that invitation in a
 * fresh state read, by the idea's source (its city event, else its activity), and opens it: the
 * Mine tab, pinned and focused, and the event wizard when it is still a draft.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import kotlinx.coroutines.CoroutineScope

/** The host's invitation made from [idea]'s source, newest first and not archived, if any. */
internal fun invitationForIdeaSource(
    invitations: List<SpotkaInvitationsClient.Invitation>,
    idea: SpotkaIdeasClient.Idea,
): SpotkaInvitationsClient.Invitation? {
    // Both ids are trimmed before comparison. A blank id counts as missing.
    val cityEventId = idea.city_event_id?.trim().orEmpty()
    val activityId = idea.activity_id?.trim().orEmpty()
    // With neither a city event nor an activity, nothing can be matched.
    if (cityEventId.isEmpty() && activityId.isEmpty()) return null
    // Archived invitations are skipped, and the first match in list order wins. When the idea has
    // a city event id, its activity id is ignored. For example, an idea with city event "e1" and
    // activity "a1" matches only source_city_event_id "e1".
    return invitations
        .filter { it.status != "archived" }
        .firstOrNull { inv ->
            if (cityEventId.isNotEmpty()) inv.source_city_event_id?.trim() == cityEventId
            else inv.activity_id?.trim() == activityId
        }
}

/**
 * Reads the state again, then opens the invitation made from [idea]. Returns false when the read
 * holds none (the caller keeps its own message then).
 */
internal suspend fun openExistingInvitationForIdeaSource(
    state: MutableState<SpotkaInvitationsClient.StateResponse?>,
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
    copyStrings: Map<String, String>,
    matchLists: MatchListFreshness,
    matchGeneralLoadGeneration: MutableIntState,
    client: SpotkaInvitationsClient,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    prefs: SharedPreferences,
    topBarActions: SponicaTopBarActions,
    pendingDeletionIds: MutableState<Set<String>>,
    deletedInvitationIds: MutableState<Set<String>>,
    selectedTab: MutableState<Int>,
    consumedFocusInvitationId: MutableState<String?>,
    pinnedCreatedInvitationId: MutableState<String?>,
    localFocusInvitationId: MutableState<String?>,
    wizardFinisher: EventWizardFinisher?,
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
    idea: SpotkaIdeasClient.Idea,
): Boolean {
    // The lookup below reads state.value only after this call returns, so it sees whatever this
    // load put there.
    invitationsScreenLoad(
        loadGeneration, state, loading, refreshing, error, rankingSpinnerBudgetMs, pollIntervalStartMs,
        pollBudgetMs, pollIntervalCapMs, scope, msgLoadFailed, rankingPollExhausted, matchGeneralLoaded,
        matchGeneralError, matchGeneralLoading, matchGeneralResults, copyStrings, matchLists,
        matchGeneralLoadGeneration, client, authToken, refreshAuthToken, prefs, topBarActions,
        pendingDeletionIds, deletedInvitationIds,
    )
    // Without a match it returns false before changing any tab, focus or wizard state.
    val invitation = invitationForIdeaSource(state.value?.my_invitations.orEmpty(), idea) ?: return false
    // The consumed focus is cleared, and both the pinned and the local focus are set to this
    // invitation.
    selectedTab.value = 0
    consumedFocusInvitationId.value = null
    pinnedCreatedInvitationId.value = invitation.id
    localFocusInvitationId.value = invitation.id
    // Only a draft opens the event wizard. Any other status just gets the tab and focus changes.
    if (invitation.status == "draft") {
        openEventWizard(
            wizardFinisher, languageEditor, costEditor, wizardTarget, wizardSession, wizardThenInviteId,
            profileLanguageCodes, wizardOpenedDraft, wizardDraftCache, wizardDraft, wizardSteps, wizardDirectMode,
            wizardSkipKeys, wizardStep, wizardError, wizardSaving, invitation,
        )
    }
    // true tells the caller the invitation was found and opened, so it need not show its own
    // message.
    return true
}
