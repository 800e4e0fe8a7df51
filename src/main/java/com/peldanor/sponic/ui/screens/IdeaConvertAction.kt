/*
 * Handles the server's answer after an idea is converted into an invitation. A response without a
 * usable invitation id ends in a disappearing alert. Otherwise the new invitation is shown in the
 * invitations list, and the event wizard opens if the invitation is still a draft. The convert
 * overlay is then cleared and its telemetry closed, ideas and invitations reload one after the
 * other, and the hero image brief editor is prefilled when the response asks for it. All state
 * lives in Compose state holders that the screen passes in, so this class only writes to them and
 * hands them on to the top-level helpers it calls.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences

import androidx.compose.foundation.lazy.LazyListState

import com.peldanor.sponic.analytics.PerfTelemetry
import com.peldanor.sponic.model.EventWizard
import com.peldanor.sponic.model.EventWizardFinisher
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions

/**
 * Bundles every state holder, client and tuning value that the conversion flow touches, so a
 * caller can run the whole flow as a single suspend call. The class keeps no state of its own
 * beyond these references.
 */
internal class IdeaConvertAction(
  private val copyStrings: Map<String, String>,
  private val alert: DisappearingAlertController,
  private val invitationsListState: LazyListState,
  private val prefs: SharedPreferences,
  private val topBarActions: SponicaTopBarActions,
  private val stateState: androidx.compose.runtime.MutableState<SpotkaInvitationsClient.StateResponse?>,
  private val loadGeneration: androidx.compose.runtime.MutableState<Int>,
  private val loading: androidx.compose.runtime.MutableState<Boolean>,
  private val refreshing: androidx.compose.runtime.MutableState<Boolean>,
  private val error: androidx.compose.runtime.MutableState<String?>,
  private val rankingSpinnerBudgetMs: Long,
  private val pollIntervalStartMs: Long,
  private val pollBudgetMs: Long,
  private val pollIntervalCapMs: Long,
  private val scope: kotlinx.coroutines.CoroutineScope,
  private val msgLoadFailed: String,
  private val rankingPollExhausted: androidx.compose.runtime.MutableState<Boolean>,
  private val matchGeneralLoaded: androidx.compose.runtime.MutableState<Boolean>,
  private val matchGeneralError: androidx.compose.runtime.MutableState<String?>,
  private val matchGeneralLoading: androidx.compose.runtime.MutableState<Boolean>,
  private val matchGeneralResults: androidx.compose.runtime.MutableState<List<SpotkaInvitationsClient.Match>>,
  private val matchLists: MatchListFreshness,
  private val matchGeneralLoadGeneration: androidx.compose.runtime.MutableIntState,
  private val client: SpotkaInvitationsClient,
  private val authToken: String,
  private val refreshAuthToken: (suspend () -> String?)?,
  private val pendingDeletionIds: androidx.compose.runtime.MutableState<Set<String>>,
  private val deletedInvitationIds: androidx.compose.runtime.MutableState<Set<String>>,
  private val selectedTab: androidx.compose.runtime.MutableState<Int>,
  private val consumedFocusInvitationId: androidx.compose.runtime.MutableState<String?>,
  private val pinnedCreatedInvitationId: androidx.compose.runtime.MutableState<String?>,
  private val localFocusInvitationId: androidx.compose.runtime.MutableState<String?>,
  private val wizardFinisher: EventWizardFinisher,
  private val languageEditor: androidx.compose.runtime.MutableState<SpotkaInvitationsClient.Invitation?>,
  private val costEditor: androidx.compose.runtime.MutableState<SpotkaInvitationsClient.Invitation?>,
  private val wizardTarget: androidx.compose.runtime.MutableState<SpotkaInvitationsClient.Invitation?>,
  private val wizardSession: androidx.compose.runtime.MutableLongState,
  private val wizardThenInviteId: androidx.compose.runtime.MutableState<String?>,
  private val profileLanguageCodes: androidx.compose.runtime.MutableState<List<String>>,
  private val wizardOpenedDraft: androidx.compose.runtime.MutableState<EventWizard.Draft?>,
  private val wizardDraftCache: androidx.compose.runtime.MutableState<Map<String, EventWizard.Draft>>,
  private val wizardDraft: androidx.compose.runtime.MutableState<EventWizard.Draft?>,
  private val wizardSteps: androidx.compose.runtime.MutableState<List<EventWizard.Step>>,
  private val wizardDirectMode: androidx.compose.runtime.MutableState<Boolean>,
  private val wizardSkipKeys: androidx.compose.runtime.MutableState<Set<String>>,
  private val wizardStep: androidx.compose.runtime.MutableIntState,
  private val wizardError: androidx.compose.runtime.MutableState<String?>,
  private val wizardSaving: androidx.compose.runtime.MutableState<Boolean>,
  private val ideasConvertOverlay: androidx.compose.runtime.MutableState<Boolean>,
  private val pendingInterestsSearchIdeas: Boolean,
  private val onConsumePendingInterestsSearchIdeas: () -> Unit,
  private val pendingAutoSearchIdeas: Boolean,
  private val onConsumePendingAutoSearchIdeas: () -> Unit,
  private val msgIdeasLoadSignIn: String,
  private val ideasLoadGeneration: androidx.compose.runtime.MutableState<Int>,
  private val ideasState: androidx.compose.runtime.MutableState<SpotkaIdeasClient.ListResponse?>,
  private val ideasLoading: androidx.compose.runtime.MutableState<Boolean>,
  private val ideasRefreshing: androidx.compose.runtime.MutableState<Boolean>,
  private val ideasError: androidx.compose.runtime.MutableState<String?>,
  private val ideasBetaGated: androidx.compose.runtime.MutableState<Boolean>,
  private val ideasClient: SpotkaIdeasClient,
  private val ideasSearching: androidx.compose.runtime.MutableState<Boolean>,
  private val ideasRankPending: androidx.compose.runtime.MutableState<Boolean>,
  private val heroEditor: androidx.compose.runtime.MutableState<SpotkaInvitationsClient.Invitation?>,
  private val heroEditorError: androidx.compose.runtime.MutableState<String?>,
  private val heroBriefAttire: androidx.compose.runtime.MutableState<String>,
  private val heroBriefScene: androidx.compose.runtime.MutableState<String>,
  private val heroBriefStyle: androidx.compose.runtime.MutableState<String>,
  private val heroBriefFingerprint: androidx.compose.runtime.MutableState<String?>,
) : suspend (SpotkaIdeasClient.ActionResponse) -> Unit {
  // Runs the steps strictly in sequence, each suspending helper finishing before the next starts.
  // The wizard and hero editor therefore see the invitations list as it stands after the earlier
  // steps.
  override suspend operator fun invoke(response: SpotkaIdeasClient.ActionResponse) {
    val inv = response.invitation
    // A blank id counts the same as a missing one, so an id of "" or "  " becomes null and takes
    // the alert path.
    val draftId = inv?.id?.takeIf { it.isNotBlank() }
    // Returns before anything is surfaced, reloaded or edited, so no list or wizard state is
    // touched for an invitation that cannot be addressed by id.
    if (inv == null || draftId == null) {
      ideasConvertOverlay.value = false
      alert.invoke(
        copyText(
          copyStrings,
          "mobile.invitations.idea.no_venue",
          fallback = "This listing doesn't say where it happens yet. Use With Fern or Type to Fern and add a place first.",
        ),
      )
      return
    }
    try {
      // Hands the created invitation to the shared surfacing helper together with the list, match
      // and deletion state it works on. Passing the same holders keeps this flow consistent with
      // the rest of the screen.
      surfaceCreatedInvitation(
        state = stateState,
        pendingDeletionIds = pendingDeletionIds,
        deletedInvitationIds = deletedInvitationIds,
        selectedTab = selectedTab,
        consumedFocusInvitationId = consumedFocusInvitationId,
        pinnedCreatedInvitationId = pinnedCreatedInvitationId,
        localFocusInvitationId = localFocusInvitationId,
        invitation = inv,
      )
      // Reads the list only after surfacing returns. A copy of the invitation already held in
      // my_invitations is preferred over the one embedded in the response, and the response copy
      // is the fallback when the list is empty or lacks the id.
      val draft = stateState.value?.my_invitations?.firstOrNull { it.id == draftId } ?: inv
      // Only the exact status "draft" opens the wizard. Any other status skips straight to the
      // reloads below.
      if (draft.status == "draft") {
        // The starting step is derived from the draft's wizard source, so the wizard opens at the
        // planning step that ideaPlanningStartStep picks for that source rather than always at the
        // first step.
        openEventWizard(
          wizardFinisher,
          languageEditor,
          costEditor,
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
          draft = draft,
          initialStep = EventWizard.ideaPlanningStartStep(wizardSourceOf(draft)),
        )
      }
    } finally {
      // Sits in finally so the overlay is dismissed and the "idea_convert" interaction is
      // completed even if surfacing or opening the wizard throws. An exception still propagates
      // afterwards, so the reloads and hero brief steps below do not run in that case.
      ideasConvertOverlay.value = false
      PerfTelemetry.completeInteraction("idea_convert")
    }
    // Reloads the ideas list with its own generation counter and loading flags. It runs after the
    // overlay is cleared, so the user sees the regular loading state rather than the convert
    // overlay.
    loadIdeas(
      prefs = prefs,
      topBarActions = topBarActions,
      pendingInterestsSearchIdeas = pendingInterestsSearchIdeas,
      onConsumePendingInterestsSearchIdeas = onConsumePendingInterestsSearchIdeas,
      pendingAutoSearchIdeas = pendingAutoSearchIdeas,
      onConsumePendingAutoSearchIdeas = onConsumePendingAutoSearchIdeas,
      copyStrings = copyStrings,
      msgIdeasLoadSignIn = msgIdeasLoadSignIn,
      ideasLoadGeneration = ideasLoadGeneration,
      ideasState = ideasState,
      ideasLoading = ideasLoading,
      ideasRefreshing = ideasRefreshing,
      ideasError = ideasError,
      ideasBetaGated = ideasBetaGated,
      ideasClient = ideasClient,
      authToken = authToken,
      refreshAuthToken = refreshAuthToken,
      ideasSearching = ideasSearching,
      ideasRankPending = ideasRankPending,
    )
    // Reloads the invitations state afterwards, so the later lookup by draftId sees the freshest
    // server copy of the invitation.
    load(
      loadGeneration = loadGeneration,
      stateResponse = stateState,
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
      client = client,
      authToken = authToken,
      refreshAuthToken = refreshAuthToken,
      prefs = prefs,
      topBarActions = topBarActions,
      pendingDeletionIds = pendingDeletionIds,
      deletedInvitationIds = deletedInvitationIds,
      silent = false,
    )
    // The image brief step depends only on the flag in the response, not on the draft status
    // checked above.
    if (response.requires_image_brief && draftId != null) {
      // Looks the invitation up again after the reload, because version or capacity may have
      // changed on the server. The response's invitation is the fallback.
      val gathered = stateState.value?.my_invitations?.firstOrNull { it.id == draftId } ?: inv
      gathered?.let { draft ->
        // Prefill the hero image brief editor from the saved prompt, or from the activity defaults.
        val activityLabel = draft.activity_title?.takeIf { it.isNotBlank() } ?: draft.title
        // Targets the editor at the freshly read draft and clears any error left from an earlier
        // edit.
        heroEditor.value = draft
        heroEditorError.value = null
        // A brief saved in the stored prompt wins. Attire and scene fall back separately, each to
        // the activity's default, when nothing was saved or that field is null.
        val saved = savedHeroBriefFromPrompt(draft.hero_image_prompt)
        heroBriefAttire.value = saved?.attire ?: defaultAttireForActivity(activityLabel)
        heroBriefScene.value = saved?.sceneMood ?: defaultSceneMoodForActivity(activityLabel)
        // Style is always taken from the prompt parser, with no activity-based fallback.
        heroBriefStyle.value = savedHeroStyleFromPrompt(draft.hero_image_prompt)
        // Joins the id, version, both capacities and the activity label with colons, for example
        // "abc:3:8:2:Picnic" for id abc, version 3, capacity 8, min_capacity 2 and label Picnic. A
        // change to any of these values yields a different string.
        heroBriefFingerprint.value =
          "${draft.id}:${draft.version}:${draft.capacity}:${draft.min_capacity}:$activityLabel"
      }
    }
    if (draftId == null) {
      invitationsListState.animateScrollToItem(0)
    }
  }
}
