/*
 * Submits a hero-image brief for one invitation. It checks the caller's validity flag, builds a
 * HeroBrief from the event facts plus the user's scene and style fields, and turns it into a
 * payload. Before anything is sent, it prepares two callbacks: a success continuation from
 * regenerateHeroAction and an error mapper that writes a localized message into heroEditorError.
 * It then passes the request from regenerateHeroRequest and both callbacks to invitationsScreenMutate in one call.
 * Almost every parameter is a Compose state holder passed straight through, so this function
 * itself reads only briefValid, heroFacts, heroBriefScene, heroBriefStyle and invitation, and
 * itself writes only heroEditorError.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableLongState

import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.SponicaTopBarActions

import kotlinx.coroutines.CoroutineScope

/**
 * Drives a hero image (re)generation from the brief view.
 *
 * Shows the brief-required message when the brief is not valid. Otherwise
 * builds the brief payload without a likeness and routes the request
 * through `invitationsScreenMutate`, mapping the hero-specific error codes to copy on the form.
 */
internal suspend fun submitHeroBrief(
  briefValid: Boolean,
  copyStrings: Map<String, String>,
  heroFacts: HeroEventFacts,
  invitation: SpotkaInvitationsClient.Invitation,
  heroEditorError: androidx.compose.runtime.MutableState<String?>,
  heroBriefScene: androidx.compose.runtime.MutableState<String>,
  heroBriefStyle: androidx.compose.runtime.MutableState<String>,
  scope: CoroutineScope,
  heroEditor: androidx.compose.runtime.MutableState<SpotkaInvitationsClient.Invitation?>,
  loadGeneration: androidx.compose.runtime.MutableState<Int>,
  state: androidx.compose.runtime.MutableState<SpotkaInvitationsClient.StateResponse?>,
  loading: androidx.compose.runtime.MutableState<Boolean>,
  refreshing: androidx.compose.runtime.MutableState<Boolean>,
  error: androidx.compose.runtime.MutableState<String?>,
  rankingSpinnerBudgetMs: Long,
  pollIntervalStartMs: Long,
  pollBudgetMs: Long,
  pollIntervalCapMs: Long,
  msgLoadFailed: String,
  rankingPollExhausted: androidx.compose.runtime.MutableState<Boolean>,
  matchGeneralLoaded: androidx.compose.runtime.MutableState<Boolean>,
  matchGeneralError: androidx.compose.runtime.MutableState<String?>,
  matchGeneralLoading: androidx.compose.runtime.MutableState<Boolean>,
  matchGeneralResults: androidx.compose.runtime.MutableState<List<SpotkaInvitationsClient.Match>>,
  matchLists: MatchListFreshness,
  matchGeneralLoadGeneration: androidx.compose.runtime.MutableIntState,
  client: SpotkaInvitationsClient,
  authToken: String,
  refreshAuthToken: (suspend () -> String?)?,
  prefs: android.content.SharedPreferences,
  topBarActions: SponicaTopBarActions,
  pendingDeletionIds: androidx.compose.runtime.MutableState<Set<String>>,
  deletedInvitationIds: androidx.compose.runtime.MutableState<Set<String>>,
  alert: com.peldanor.sponic.ui.components.DisappearingAlertController,
  edits: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>,
  feedback: androidx.compose.runtime.snapshots.SnapshotStateMap<String, String>,
  msgCostNotEditable: String,
  msgCostLocked: String,
  msgSignInAgain: String,
  busyId: androidx.compose.runtime.MutableState<String?>,
  consumedFocusInvitationId: androidx.compose.runtime.MutableState<String?>,
  localFocusInvitationId: androidx.compose.runtime.MutableState<String?>,
  selectedTab: androidx.compose.runtime.MutableState<Int>,
  unpublishBlocked: androidx.compose.runtime.MutableState<UnpublishBlockedTarget?>,
  costEditor: androidx.compose.runtime.MutableState<SpotkaInvitationsClient.Invitation?>,
  wizardFinisher: com.peldanor.sponic.model.EventWizardFinisher,
  languageEditor: androidx.compose.runtime.MutableState<SpotkaInvitationsClient.Invitation?>,
  wizardTarget: androidx.compose.runtime.MutableState<SpotkaInvitationsClient.Invitation?>,
  wizardSession: MutableLongState,
  wizardThenInviteId: androidx.compose.runtime.MutableState<String?>,
  profileLanguageCodes: androidx.compose.runtime.MutableState<List<String>>,
  wizardOpenedDraft: androidx.compose.runtime.MutableState<com.peldanor.sponic.model.EventWizard.Draft?>,
  wizardDraftCache: androidx.compose.runtime.MutableState<Map<String, com.peldanor.sponic.model.EventWizard.Draft>>,
  wizardDraft: androidx.compose.runtime.MutableState<com.peldanor.sponic.model.EventWizard.Draft?>,
  wizardSteps: androidx.compose.runtime.MutableState<List<com.peldanor.sponic.model.EventWizard.Step>>,
  wizardDirectMode: androidx.compose.runtime.MutableState<Boolean>,
  wizardSkipKeys: androidx.compose.runtime.MutableState<Set<String>>,
  wizardStep: androidx.compose.runtime.MutableIntState,
  wizardError: androidx.compose.runtime.MutableState<String?>,
  wizardSaving: androidx.compose.runtime.MutableState<Boolean>,
) {
  // The check runs before any payload is built, so an invalid brief sends no request and changes
  // no state except heroEditorError. briefValid is taken as given, and heroFacts is not examined
  // again here.
  if (!briefValid) {
    // This uses the same copy key and fallback text as the "hero_brief_required" and
    // "hero_brief_not_confirmed" branch of regenFailed, so the local check and the server refusal
    // show the user identical wording. If one text is edited, edit the other to keep them
    // matching.
    heroEditorError.value = copyText(copyStrings, "mobile.invitations.hero.brief_required_simple", fallback = "Say what is happening and how many people (1 to 8).")
    // Returning here replaces any earlier text in heroEditorError instead of clearing it or adding
    // to it. None of the other state holders are touched on this path.
    return
  }
  // activity, headcount and place are copied from heroFacts unchanged. scene is trimmed and style
  // goes through normalizeHeroStyle. For example, a scene typed as "  picnic by the lake " is sent
  // as "picnic by the lake".
  val brief = SpotkaInvitationsClient.HeroBrief(
    activity = heroFacts.activity,
    headcount = heroFacts.headcount,
    place = heroFacts.place,
    sceneMood = heroBriefScene.value.trim(),
    style = normalizeHeroStyle(heroBriefStyle.value),
    includeLikeness = false,
  )
  // The payload is built once and captured by regenerateHeroRequest below. The scene and style
  // values were already read above, so later edits to heroBriefScene or heroBriefStyle do not
  // change this request.
  val payload = brief.toPayload()
  // The id is read once and given to invitationsScreenMutate as the target, while the full invitation object goes
  // only to the two hero helpers.
  val invId = invitation.id
  // This call only builds a continuation. The result is stored and later handed to invitationsScreenMutate as
  // onSuccess, so its effects depend on how invitationsScreenMutate reports the outcome. It receives the same
  // loading, polling-budget, match-list and deletion state holders that invitationsScreenMutate gets. Any new state
  // it needs must be added to this function's parameters as well.
  val afterRegenerate = regenerateHeroAction(
    invitation = invitation,
    scope = scope,
    heroEditor = heroEditor,
    heroEditorError = heroEditorError,
    loadGeneration = loadGeneration,
    state = state,
    loading = loading,
    refreshing = refreshing,
    error = error,
    rankingSpinnerBudgetMs = rankingSpinnerBudgetMs,
    pollIntervalStartMs = pollIntervalStartMs,
    pollBudgetMs = pollBudgetMs,
    pollIntervalCapMs = pollIntervalCapMs,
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
  )
  // The error can be null. A null error, or an errorCode not listed, falls to the else branch and
  // shows the generic "could not regenerate" text. For example, "hero_regeneration_limit" maps to
  // the regen_limit copy, while "hero_brief_not_confirmed" reuses the brief-required message. The
  // lambda sets only heroEditorError, so the form shows the message and the top-level error state
  // stays as it was.
  val regenFailed: (SpotkaInvitationsClient.Result.Error?) -> Unit = { err ->
    val msg = when (err?.errorCode) {
      "hero_prompt_blocked" -> copyText(copyStrings, "mobile.invitations.hero.prompt_blocked", fallback = "That image prompt can't be used. Edit the description and try again.")
      "hero_prompt_moderation_unavailable" -> copyText(copyStrings, "mobile.invitations.hero.moderation_unavailable", fallback = "We couldn't check that image prompt right now. Try again in a moment.")
      "hero_description_conflicts" -> copyText(copyStrings, "mobile.invitations.hero.description_conflicts", fallback = "That description does not match your event. Describe this event as it is, without changing what, where or how many.")
      "hero_prompt_moderation_rate_limited" -> copyText(copyStrings, "mobile.invitations.hero.moderation_rate_limited", fallback = "Too many image prompt checks. Try again later.")
      "hero_brief_required", "hero_brief_not_confirmed" -> copyText(copyStrings, "mobile.invitations.hero.brief_required_simple", fallback = "Say what is happening and how many people (1 to 8).")
      "hero_regeneration_limit" -> copyText(copyStrings, "mobile.invitations.hero.regen_limit", fallback = "This event has reached its image limit for today. Try again tomorrow.")
      "hero_regen_archived" -> copyText(copyStrings, "mobile.invitations.hero.archived", fallback = "This invitation is archived, so its image cannot be changed.")
      "hero_generation_pending" -> copyText(copyStrings, "mobile.invitations.hero.generation_pending", fallback = "An image is already being made for this invitation. Wait for it to finish.")
      else -> copyText(copyStrings, "mobile.invitations.hero.error", fallback = "Could not regenerate the image. Try again.")
    }
    heroEditorError.value = msg
  }
  // The request is built from the same client and invitation as afterRegenerate and the payload
  // frozen above. It is not executed here; invitationsScreenMutate receives it as heroRegenerate.
  val request = regenerateHeroRequest(client, invitation, payload)

  // This call ties the pieces together. invId names the target, heroRegenerate carries the
  // request, onSuccess and onHeroRegenerateError are the two outcomes prepared above, and reload
  // is passed as false. The long argument list uses named arguments, so its order does not matter.
  // A parameter added to invitationsScreenMutate must be passed through both here and in this function's own
  // signature. Because this function is suspend and the invitationsScreenMutate call is its last statement, it
  // returns only after invitationsScreenMutate returns.
  invitationsScreenMutate(
    matchLists = matchLists,
    alert = alert,
    edits = edits,
    feedback = feedback,
    msgCostNotEditable = msgCostNotEditable,
    msgCostLocked = msgCostLocked,
    copyStrings = copyStrings,
    msgSignInAgain = msgSignInAgain,
    busyId = busyId,
    authToken = authToken,
    refreshAuthToken = refreshAuthToken,
    prefs = prefs,
    topBarActions = topBarActions,
    state = state,
    deletedInvitationIds = deletedInvitationIds,
    pendingDeletionIds = pendingDeletionIds,
    consumedFocusInvitationId = consumedFocusInvitationId,
    localFocusInvitationId = localFocusInvitationId,
    selectedTab = selectedTab,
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
    matchGeneralLoadGeneration = matchGeneralLoadGeneration,
    client = client,
    unpublishBlocked = unpublishBlocked,
    costEditor = costEditor,
    wizardFinisher = wizardFinisher,
    languageEditor = languageEditor,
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
    id = invId,
    onSuccess = afterRegenerate,
    onHeroRegenerateError = regenFailed,
    reload = false,
    request = request,
  )
}
