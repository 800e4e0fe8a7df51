/*
 * Wraps the draft-creation step of the invitations screen in one callable object. The constructor
 * captures the callback, the messages, the client, the timing budgets and every piece of screen
 * state, and invoke passes them all by name to mintCreateDraft. The MutableState, MutableIntState
 * and MutableLongState fields are references, not copies, so any writes made through them during
 * the call land in the same state holders the caller reads. authToken is a plain value fixed when
 * the object is constructed, while refreshAuthToken is a suspend lambda that can produce a newer
 * token at call time. Only a non-null result from mintCreateDraft moves control on to
 * onSpeakToFern, and a null result ends the action with no further call.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import kotlinx.coroutines.CoroutineScope

/**
 * Mints a fresh blank draft and, if one was created, hands its id to the
 * Speak-to-Fern path.
 */
internal class InvitationsCreateDraftAction(
    private val onSpeakToFern: (invitationId: String, extracted: String?, eventType: String) -> Unit,
    private val alert: DisappearingAlertController,
    private val msgCreateFailed: String,
    private val msgSignInAgain: String,
    private val busyId: MutableState<String?>,
    private val client: SpotkaInvitationsClient,
    private val topBarActions: SponicaTopBarActions,
    private val authToken: String?,
    private val refreshAuthToken: suspend () -> String?,
    private val prefs: SharedPreferences,
    private val state: MutableState<SpotkaInvitationsClient.StateResponse?>,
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
    private val copyStrings: Map<String, String>,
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
) {
    // Declared as a suspend operator so holders can trigger it as action() from inside a
    // coroutine. It returns only after mintCreateDraft has finished and, when a draft came back,
    // after onSpeakToFern has returned, because both run one after the other in the same call. The
    // class keeps no state of its own between calls, so invoking it twice runs the whole sequence
    // twice against the same state holders.
    suspend operator fun invoke() {
        // Every argument is the constructor field of the same name, passed unchanged, so adding or
        // removing a dependency means changing the constructor, this call and mintCreateDraft
        // together. Of the returned object, only its id is read. For example, a returned draft
        // with id "abc" leads to onSpeakToFern("abc", null, "create").
        mintCreateDraft(
            alert = alert,
            msgCreateFailed = msgCreateFailed,
            msgSignInAgain = msgSignInAgain,
            busyId = busyId,
            client = client,
            topBarActions = topBarActions,
            authToken = authToken,
            refreshAuthToken = refreshAuthToken,
            prefs = prefs,
            state = state,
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
        )?.let { minted ->
            // No extracted fields; the flow is tagged as a create.
            onSpeakToFern(minted.id, null, "create")
        }
    }
}
