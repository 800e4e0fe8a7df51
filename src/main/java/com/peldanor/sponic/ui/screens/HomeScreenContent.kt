/*
 * Renders the Home route's body from a constructor that captures all screen state and callbacks,
 * while invoke(padding) lays them out. While the onboarding decision is pending, only a centered
 * spinner shows, or a timeout message with a retry button. Otherwise invoke derives display flags
 * from profile, acquisition, invitation and message data and emits one vertically scrolling column
 * of sections. enableHomeEventsRail chooses between two layouts: a rail layout (status rows, slot
 * cards, an events pager, a host card, a profile strength frame) and a classic layout (welcome,
 * messages, profile, social targets, gatherings, activities). Several MutableState fields are
 * shared with the caller and written here, and live subtitles appear in either layout.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.peldanor.sponic.model.AppMode
import com.peldanor.sponic.model.HomeSectionLoadState
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.HostMvpProfileClient.ActivitiesBlock
import com.peldanor.sponic.network.HostMvpProfileClient.HomeEvent
import com.peldanor.sponic.network.MessagingClient.ConversationSummary
import com.peldanor.sponic.network.MyGatheringsClient.Gathering
import com.peldanor.sponic.network.ProfileAcquisitionClient.GetResponse
import com.peldanor.sponic.network.ProfileReflectionSegmentWire
import com.peldanor.sponic.network.SpotkaInvitationsClient.StateResponse
import com.peldanor.sponic.ui.components.ProfileStrength
import com.peldanor.sponic.ui.components.SectionGroup
import com.peldanor.sponic.ui.components.SponicaErrorRetry
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.components.hasRenderableAcquisitionCard
import com.peldanor.sponic.ui.theme.SponicaSpacing

import kotlinx.coroutines.launch

/**
 * Scrollable body of the Home route shown inside the scaffold padding: a spinner (or a timeout retry)
 * while the onboarding decision is pending, otherwise the stacked home sections.
 */
@Suppress("ComposableFunctionName", "FunctionName")
internal class HomeScreenContent(
        private val onboardingDecisionPending: Boolean,
        private val scrollState: ScrollState,
        private val copyStrings: Map<String, String>,
        private val onRetryOnboardingHold: () -> Unit,
        private val onboardingHoldTimedOut: MutableState<Boolean>,
        private val onboardingHoldAttempt: MutableIntState,
        private val enableHomeEventsRail: Boolean,
        private val showWelcomeMessage: Boolean,
        private val unreadMessagePreviews: List<ConversationSummary>,
        private val unreadMessageCount: Int,
        private val profileCompleteness: Int?,
        private val hasCompletedInterview: Boolean?,
        private val acquisition: GetResponse?,
        private val profileStrengthPct: Int?,
        private val invitationsSection: HomeSectionLoadState<*>,
        private val onRetryHomeInvitations: () -> Unit,
        private val calendarSection: HomeSectionLoadState<*>,
        private val onRetryHomeCalendar: () -> Unit,
        private val spotkaState: StateResponse?,
        private val nextJoinedPlan: HomeNextPlan?,
        private val topBarActions: SponicaTopBarActions,
        private val homeEvents: List<HomeEvent>,
        private val homeEventsPending: Boolean,
        private val ideasSection: HomeSectionLoadState<*>,
        private val onRetryHomeIdeas: () -> Unit,
        private val activitiesReadiness: ActivitiesBlock?,
        private val homeIdeas: List<HomeIdeaPreview>,
        private val onOpenInvitation: (String) -> Unit,
        private val onHostFromIdea: () -> Unit,
        private val acquisitionCompletedSurfaces: Set<String>,
        private val enableGatherings: Boolean,
        private val enableTranslation: Boolean,
        private val onOpenProfile: () -> Unit,
        private val myGatherings: List<Gathering>,
        private val welcomeMessage: String,
        private val onWelcomeDismiss: () -> Unit,
        private val onMessagesClick: () -> Unit,
        private val onMessagePreviewClick: (ConversationSummary) -> Unit,
        private val onOpenHomeEvent: (String) -> Unit,
        private val onOpenCalendarEvent: (String) -> Unit,
        private val onOpenCalendar: () -> Unit,
        private val onOpenYours: () -> Unit,
        private val onVoiceHostClick: () -> Unit,
        private val fernAvatarUrl: MutableState<String>,
        private val onSeeMoreEvents: (() -> Unit)?,
        private val onToggleHomeEventFavorite: ((String, Boolean) -> Unit)?,
        private val hostSheetOpen: MutableState<Boolean>,
        private val acquisitionSavingSurface: String?,
        private val onAcquisitionAnswer: (
                String, String, List<String>, List<String>
        ) -> Unit,
        private val onAcquisitionDecline: (String, String) -> Unit,
        private val onAcquisitionDefer: (String, String) -> Unit,
        private val onAcquisitionTalkToFern: (String, String) -> Unit,
        private val onAcquisitionShown: (String) -> Unit,
        private val onAddCustomInterest: suspend (String) -> String,
        private val profileCompletionUserPrompt: String,
        private val profileCompletionSegments: List<ProfileReflectionSegmentWire>,
        private val alertMessage: MutableState<String?>,
        private val onJoinGathering: (Gathering) -> Unit,
        private val onStartActivitiesDiscussion: () -> Unit,
        private val translationActive: Boolean,
        private val onModeSelected: (AppMode) -> Unit
) {
  // Called with the scaffold's inner padding. It returns early while the onboarding decision is
  // pending, so none of the derived flags or sections below are computed until
  // onboardingDecisionPending is false.
  @Composable
  operator fun invoke(padding: PaddingValues) {
    if (onboardingDecisionPending) {
      Box(
              modifier = Modifier.fillMaxSize().padding(padding),
              contentAlignment = Alignment.Center
      ) {
        // Reading the shared timed-out state here makes this box recompose when the caller or the
        // retry handler flips it, which swaps the spinner for the error and back.
        if (!onboardingHoldTimedOut.value) {
          CircularProgressIndicator()
        } else {
          // Each copy string is looked up by key with an English fallback, the same pattern used
          // for every label on this screen.
          val timeoutMessage =
                  copyText(copyStrings, "mobile.errors.timeout", fallback = "This took too long. Try again.")
          val tryAgain =
                  copyText(copyStrings, "mobile.common.try_again", fallback = "Try again")
          // The handler is keyed only on the retry callback. The attempt counter and timed-out
          // flag are the same MutableState objects on every recomposition, so they need no keys,
          // and the handler built by onboardingRetryHandler receives both.
          val onRetry =
                  remember(onRetryOnboardingHold) {
                    onboardingRetryHandler(
                            onRetryOnboardingHold,
                            onboardingHoldAttempt,
                            onboardingHoldTimedOut
                    )
                  }
          SponicaErrorRetry(
                  timeoutMessage,
                  tryAgain,
                  onRetry
          )
        }
      }
      // Skips the entire home layout, so the pending box is the only content on screen.
      return
    }
    // verticalScroll is applied before the scaffold padding, so that inset becomes part of the
    // scrolled content instead of a fixed frame. The extra 20.dp on the next line adds on top of
    // it.
    val scrollModifier = Modifier.fillMaxSize().verticalScroll(scrollState).padding(padding)
    val contentModifier = scrollModifier.padding(20.dp)
    // Keeps only conversations with unread messages, most unread first, capped at three. For
    // example, unread counts [0, 5, 2, 7, 1] become [7, 5, 2].
    val unreadPreviews =
            unreadMessagePreviews.filter { it.unread_count > 0 }
                    .sortedByDescending { it.unread_count }
                    .take(3)
    // && binds tighter than ||, so this reads (completeness non-null and above zero) or interview
    // completed. A completeness of 0 with a null interview flag gives false. The result feeds
    // interviewStarted and showGatheringsCta.
    val showGoNext =
            profileCompleteness != null && profileCompleteness > 0 ||
                    hasCompletedInterview == true
    // Decides whether the resume-interview card is wanted. It drives the profile section, the
    // strength frame and the fallback check further down.
    val showResumeInterview =
            homeShowProfileCard(profileCompleteness, hasCompletedInterview)
    val strengthPct =
            ProfileStrength.normalize(profileCompleteness)
    // Prefers the acquisition response's overall display_pct. It falls back to profileStrengthPct
    // when acquisition, overall or display_pct is null.
    val gateStrength =
            acquisition?.overall?.display_pct ?: profileStrengthPct
    // homeStrength is the single percentage given to slot cards, the profile strength frame and
    // the encouragement-suppression check, so they all show the same figure.
    val homeStrength =
            ProfileStrength.homePaintedPercent(gateStrength, profileCompleteness)
    // Only an explicit false counts here; a null interview state leaves this false. In the rail
    // layout it hides the profile strength frame and is passed to HomeHostCard.
    val slotsFernLeads = hasCompletedInterview == false
    // Computed on every composition, but only the rail branch reads the rows. The language code
    // and interview state are passed so the rows can vary with them.
    val slotRows =
            homeSlotRows(
                    spotkaState,
                    nextJoinedPlan,
                    copyStrings,
                    topBarActions.language.code,
                    hasCompletedInterview
            )
    Column(
            modifier = contentModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
    ) {
      // The welcome and messages sections belong to the classic layout only; the rail layout never
      // shows them.
      if (!enableHomeEventsRail && showWelcomeMessage) {
        val welcomeTitle =
                copyText(
                        copyStrings,
                        "mobile.home.section.welcome",
                        fallback = "Welcome"
                )
        SectionGroup(welcomeTitle) {
          welcomeMessageCard(
                  copyStrings = copyStrings,
                  message = welcomeMessage,
                  onDismiss = onWelcomeDismiss,
          )
        }
        Spacer(Modifier.height(20.dp))
      }
      // Visibility follows unreadMessageCount, while the card receives the filtered previews. The
      // preview list can therefore be empty even though the section is shown.
      if (!enableHomeEventsRail && unreadMessageCount > 0) {
        val messagesTitle =
                copyText(
                        copyStrings,
                        "mobile.home.messages.title",
                        fallback = "Your messages"
                )
        SectionGroup(messagesTitle) {
          messagesCard(
                  previews = unreadPreviews,
                  copyStrings = copyStrings,
                  unreadCount = unreadMessageCount,
                  onMessagesClick = onMessagesClick,
                  onPreviewClick = onMessagePreviewClick,
          )
        }
        Spacer(Modifier.height(20.dp))
      }
      // Shows status rows for the invitation and calendar loads above the rail. Only the calendar
      // row passes the trailing true argument; the invitations row keeps the default.
      if (enableHomeEventsRail) {
        HomeSectionStatus(
                copyText(copyStrings, "mobile.invitations.title", fallback = "Events"),
                invitationsSection,
                copyStrings,
                onRetryHomeInvitations
        )
        HomeSectionStatus(
                copyText(copyStrings, "mobile.nav.calendar", fallback = "Calendar"),
                calendarSection,
                copyStrings,
                onRetryHomeCalendar,
                true
        )
      }
      if (enableHomeEventsRail && slotRows.isNotEmpty()) {
        // A spacer goes only between rows, so n rows get n − 1 gaps and no gap before the first
        // row.
        slotRows.forEachIndexed { index, row ->
          if (index > 0) {
            Spacer(Modifier.height(10.dp))
          }
          // Reading the avatar state inside the loop subscribes this composition to avatar
          // changes, so every slot card picks up a new URL.
          val avatarUrl = fernAvatarUrl.value
          // The click lambda is remembered with the row and every callback as keys. HomeSlotCard
          // gets a stable handler across recompositions, and a changed row action or callback
          // yields a new one.
          val onSlotClick: () -> Unit =
                  remember(
                          row,
                          onOpenHomeEvent,
                          onOpenInvitation,
                          onOpenCalendarEvent,
                          onOpenCalendar,
                          onOpenYours,
                          onVoiceHostClick
                  ) {
                    {
                      // Each slot action goes to exactly one callback, and ids carried by the
                      // action are passed through unchanged.
                      when (val action = row.action) {
                        is HomeSlotAction.OpenEvent -> { onOpenHomeEvent(action.invitationId) }
                        is HomeSlotAction.OpenOwnInvitation -> { onOpenInvitation(action.invitationId) }
                        is HomeSlotAction.OpenCalendarEvent -> { onOpenCalendarEvent(action.eventId) }
                        HomeSlotAction.OpenCalendar -> { onOpenCalendar() }
                        HomeSlotAction.OpenYours -> { onOpenYours() }
                        // The interview slot reuses the voice host callback rather than having its
                        // own.
                        HomeSlotAction.StartInterview -> { onVoiceHostClick() }
                      }
                    }
                  }
          HomeSlotCard(
                  row,
                  avatarUrl,
                  homeStrength,
                  onSlotClick
          )
        }
        Spacer(Modifier.height(HomeSectionGap))
      }
      // Rail events need both an invitation id and a title to be openable.
      val railEvents =
              homeEvents.filter {
                !it.invitation_id.isNullOrBlank() && !it.title.isNullOrBlank()
              }
      // The pending state takes priority: while homeEventsPending is true, the heading and pending
      // line show even if railEvents already holds items.
      if (enableHomeEventsRail && homeEventsPending) {
        val eventsTitle =
                copyText(
                        copyStrings,
                        "mobile.home.events.title",
                        fallback = "Events for you"
                )
        // The heading uses the titleLarge style with HOME_HEADING_TRACKING letter spacing. The
        // explicit SemiBold weight passed to Text overrides the style's weight.
        val titleLargeBold =
                MaterialTheme.typography.titleLarge.copy(letterSpacing = HOME_HEADING_TRACKING)
        val w = FontWeight.SemiBold
        Text(
                text = eventsTitle,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = w,
                style = titleLargeBold
        )
        Spacer(Modifier.height(SponicaSpacing.step3))
        Text(
                text =
                        copyText(
                                copyStrings,
                                "mobile.home.events.pending",
                                fallback = "Finding events for you…"
                        ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(HomeSectionGap))
      } else if (enableHomeEventsRail && railEvents.isNotEmpty()) {
        // At most six events are shown, so the pager below has at most two pages.
        val items = railEvents.take(6)
        // Three events per pager page.
        val chunks = (items.size + 2) / 3
        // chunks is the ceiling of size / 3. One to three events make one page, and four to six
        // make two. For example, five events give (5 + 2) / 3 = 2 pages. The pager starts on page
        // 0 with no offset.
        val pagerState =
                rememberPagerState(
                        initialPage =
                                0,
                        initialPageOffsetFraction =
                                0.0f
                ) { chunks }
        // This scope is tied to the composition. The pager animation is launched from it because a
        // click handler is not itself a coroutine.
        val coroutineScope = rememberCoroutineScope()
        Row(
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
        ) {
          // Both the title key and its fallback depend only on the first item's source. "matched"
          // selects the v3 title, and any other value selects the popular title. items is never
          // empty here because this branch requires railEvents to be non-empty.
          val titleKey =
                  if (items.first().source == "matched") {
                    "mobile.home.events.title_v3"
                  } else {
                    "mobile.home.events.title_popular"
                  }
          val titleFallback =
                  if (items.first().source == "matched") {
                    "View Invites by Others"
                  } else {
                    "View Popular Invites by Others"
                  }
          val titleLarge = MaterialTheme.typography.titleLarge
          // weight(1f) lets the title take the remaining row width, which pushes the pager button
          // to the end.
          Text(
                  text =
                          copyText(
                                  copyStrings,
                                  titleKey,
                                  fallback = titleFallback
                          ),
                  modifier = Modifier.weight(1.0f),
                  style = titleLarge
          )
          // The handler reads the current page at click time. Before the last page it animates
          // forward one page; on the last page it calls onSeeMoreEvents, or does nothing if that
          // is null. With two pages, a click on page 0 scrolls to page 1, and a click on page 1
          // asks for more.
          val onRailNext: () -> Unit =
                  remember(pagerState, chunks, coroutineScope, onSeeMoreEvents) {
                    {
                      val currentPage =
                              pagerState.currentPage
                      val lastIndex = chunks - 1
                      if (currentPage < lastIndex) {
                        coroutineScope.launch {
                          pagerState.animateScrollToPage(pagerState.currentPage + 1)
                        }
                      } else {
                        onSeeMoreEvents?.invoke()
                      }
                    }
                  }
          // Mirrors the handler's logic. The button is disabled only on the last page when there
          // is no see-more callback, for example a single page of events with onSeeMoreEvents
          // null.
          TextButton(
                  onClick = onRailNext,
                  enabled =
                          pagerState.currentPage < chunks - 1 ||
                                  onSeeMoreEvents != null
          ) {
            // The label gets the same pager state and page count as the handler, so it can follow
            // the current page.
            railPagerButtonLabel(pagerState, chunks, copyStrings)
          }
        }
        Spacer(Modifier.height(SponicaSpacing.step3))
        // BoxWithConstraints exposes the available width to railBoxContent, which receives the
        // pager state and the capped items.
        BoxWithConstraints {
          railBoxContent(pagerState, items, copyStrings, onOpenHomeEvent, onToggleHomeEventFavorite, onSeeMoreEvents)
        }
        Spacer(Modifier.height(HomeSectionGap))
      }
      if (enableHomeEventsRail) {
        // In the rail layout the ideas load status comes directly before the host card.
        HomeSectionStatus(
                copyText(copyStrings, "mobile.invitations.tab_ideas", fallback = "Ideas"),
                ideasSection,
                copyStrings,
                onRetryHomeIdeas
        )
        // A member invitation counts as a host draft only when pending_review is exactly true;
        // null or false means there is no draft.
        val hostDraft =
                activitiesReadiness?.member_invitation?.takeIf {
                  it.pending_review == true
                }
        // An id that is blank after trimming is treated as no draft at all.
        val hostDraftId =
                hostDraft?.id?.trim()?.takeIf { it.isNotEmpty() }
        // Ideas are listed only when there is no draft; an existing draft replaces them in the
        // card.
        val hostIdeas =
                if (hostDraftId == null) homeIdeas else emptyList()
        val hostLabel =
                hostDraft?.title?.trim()?.takeIf {
                  it.isNotEmpty()
                }
        // Click priority: open the draft by id, else host from an idea when any ideas exist, else
        // open the host sheet by writing the shared hostSheetOpen state. That state is the same
        // MutableState object on every pass, so it is not a key.
        val onHostClick: () -> Unit =
                remember(hostDraftId, onOpenInvitation, homeIdeas, onHostFromIdea) {
                  {
                    if (hostDraftId != null) {
                      onOpenInvitation(hostDraftId)
                    } else {
                      if (homeIdeas.isNotEmpty()) {
                        onHostFromIdea()
                      } else {
                        hostSheetOpen.value = true
                      }
                    }
                  }
                }
        // The card is told whether a draft exists. hostLabel may still be null when the draft
        // title is blank.
        HomeHostCard(
                copyStrings,
                topBarActions.language.code,
                hostIdeas,
                slotsFernLeads,
                hostLabel,
                hostDraftId != null,
                onHostClick
        )
        Spacer(Modifier.height(HomeSectionGap))
      }
      // acqResp is null when acquisition is absent or disabled, which leaves acqSurfaces empty.
      // The profile slot fields below read acquisition directly, even when it is disabled.
      val acqResp = acquisition?.takeIf { it.enabled }
      val acqSurfaces =
              acqResp?.surfaces.orEmpty()
      // find returns the first block with the matching surface name, so any later duplicates are
      // ignored.
      val socialTargets =
              acqSurfaces.find { it.surface == "social_targets" }
      val activityPrefs =
              acqSurfaces.find { it.surface == "activity_prefs" }
      val slotSurfaceRaw =
              acquisition?.profile_slot_surface
      val profileSlotKnown =
              acquisition?.profile_slot_known == true
      // homeProfileSlotSurface picks which surface name fills the profile slot. profileBlock is
      // that surface's block among the enabled surfaces, or null when none matches.
      val slotSurface =
              homeProfileSlotSurface(slotSurfaceRaw, acqSurfaces, profileSlotKnown)
      val profileBlock =
              acqSurfaces.find { it.surface == slotSurface }
      // When social targets or activity prefs own the profile slot, they are kept out of their own
      // sections so the same block is not rendered twice.
      val socialUsesProfileSlot = slotSurface == "social_targets"
      // The slot counts as consumed when its block exists and either can render an acquisition
      // card or its surface name is already in acquisitionCompletedSurfaces.
      val profileSlotConsumed =
              profileBlock != null && (
                      hasRenderableAcquisitionCard(profileBlock) ||
                              profileBlock.surface in acquisitionCompletedSurfaces
                      )
      val activityUsesProfileSlot = slotSurface == "activity_prefs"
      val activityPrefsVisible =
              !activityUsesProfileSlot && activityPrefs != null && (
                      hasRenderableAcquisitionCard(activityPrefs) ||
                              activityPrefs.surface in acquisitionCompletedSurfaces
                      )
      // The activities area is wanted when readiness is enabled or the activity prefs block is
      // visible on its own.
      val showActivitiesAcquisition =
              activitiesReadiness?.enabled == true || activityPrefsVisible
      val showSocialTargets =
              socialTargets != null && !socialUsesProfileSlot && (
                      hasRenderableAcquisitionCard(socialTargets) ||
                              socialTargets.surface in acquisitionCompletedSurfaces
                      )
      val showMessagesSlot = unreadMessageCount > 0
      // Every other section's visibility is passed in. The result can force the profile section on
      // even when no interview card is wanted.
      val forceProfileFallback =
              homeForceProfileFallback(
                      showWelcomeMessage,
                      showMessagesSlot,
                      showResumeInterview,
                      profileSlotConsumed,
                      showSocialTargets,
                      enableGatherings,
                      showActivitiesAcquisition,
                      enableTranslation,
              )
      val showProfileSection = showResumeInterview || forceProfileFallback
      // The strength bar inside the interview card appears only when resuming the interview and
      // ProfileStrength allows progress for the normalized completeness.
      val interviewShowsStrength =
              showResumeInterview &&
                      ProfileStrength.shouldShowProgress(
                              strengthPct
                      )
      // Computed once from whether the profile area shows and from homeStrength. Every acquisition
      // section below receives the same value, so they agree on whether to hide encouragement.
      val suppressAcquisitionEncouragement =
              homeSuppressAcquisitionStrength(
                      showResumeInterview || profileSlotConsumed,
                      homeStrength,
              )
      if (enableHomeEventsRail) {
        // In the rail layout the strength frame needs the assistant not to be leading and either
        // an interview card or a consumed profile slot. onOpenProfile is passed only while
        // resuming the interview, and null otherwise.
        if (!slotsFernLeads && (showResumeInterview || profileSlotConsumed)) {
          HomeProfileStrengthFrame(
                  homeStrength,
                  topBarActions.userPhoto,
                  topBarActions.userName,
                  copyStrings,
                  if (showResumeInterview) onOpenProfile else null
          ) {
            profileAcquisitionContent(
                    block = profileBlock,
                    acquisitionCompletedSurfaces = acquisitionCompletedSurfaces,
                    savingSurface = acquisitionSavingSurface,
                    copyStrings = copyStrings,
                    onAcquisitionAnswer = onAcquisitionAnswer,
                    onAcquisitionDecline = onAcquisitionDecline,
                    onAcquisitionDefer = onAcquisitionDefer,
                    onAcquisitionTalkToFern = onAcquisitionTalkToFern,
                    suppressEncouragement = suppressAcquisitionEncouragement,
                    onAcquisitionShown = onAcquisitionShown,
                    onAddCustomInterest = onAddCustomInterest,
                    fernAvatarUrl = fernAvatarUrl
            )
          }
          Spacer(Modifier.height(HomeSectionGap))
        }
      } else if (showProfileSection || profileSlotConsumed) {
        // In the classic layout, renderProfileCard tells the content whether the card itself
        // draws. A consumed slot alone therefore shows just the acquisition block.
        SectionGroup(copyText(copyStrings, "mobile.home.section.profile", fallback = "Profile")) {
          profileSectionContent(
                  renderProfileCard = showProfileSection,
                  interviewStrengthPct = strengthPct,
                  interviewShowsStrength = interviewShowsStrength,
                  copyStrings = copyStrings,
                  forceProfileFallback = forceProfileFallback,
                  showResumeInterview = showResumeInterview,
                  userPromptText = profileCompletionUserPrompt,
                  profileCompletionSegments = profileCompletionSegments,
                  interviewStarted = showGoNext,
                  onVoiceHostClick = onVoiceHostClick,
                  block = profileBlock,
                  fernAvatarUrl = fernAvatarUrl,
                  acquisitionCompletedSurfaces = acquisitionCompletedSurfaces,
                  savingSurface = acquisitionSavingSurface,
                  onAcquisitionAnswer = onAcquisitionAnswer,
                  onAcquisitionDecline = onAcquisitionDecline,
                  onAcquisitionDefer = onAcquisitionDefer,
                  onAcquisitionTalkToFern = onAcquisitionTalkToFern,
                  suppressEncouragement = suppressAcquisitionEncouragement,
                  onAcquisitionShown = onAcquisitionShown,
                  onAddCustomInterest = onAddCustomInterest
          )
        }
        Spacer(Modifier.height(20.dp))
      }
      // Repeats the showSocialTargets condition plus a classic-layout check. It is rebuilt here so
      // the section gets a non-null block through let.
      socialTargets?.takeIf {
        !enableHomeEventsRail && !socialUsesProfileSlot && (
                hasRenderableAcquisitionCard(it) ||
                        it.surface in acquisitionCompletedSurfaces
                )
      }?.let { socialBlock ->
        SectionGroup(copyText(copyStrings, "mobile.acquire.section.social_targets", fallback = "Who you want to meet")) {
          socialTargetsContent(
                  acquisitionSavingSurface = acquisitionSavingSurface,
                  socialBlock = socialBlock,
                  acquisitionCompletedSurfaces = acquisitionCompletedSurfaces,
                  copyStrings = copyStrings,
                  onAcquisitionAnswer = onAcquisitionAnswer,
                  onAcquisitionDecline = onAcquisitionDecline,
                  onAcquisitionDefer = onAcquisitionDefer,
                  onAcquisitionTalkToFern = onAcquisitionTalkToFern,
                  suppressEncouragement = suppressAcquisitionEncouragement,
                  onAcquisitionShown = onAcquisitionShown,
                  onAddCustomInterest = onAddCustomInterest,
                  fernAvatarUrl = fernAvatarUrl
          )
        }
        Spacer(Modifier.height(20.dp))
      }
      if (!enableHomeEventsRail && enableGatherings) {
        // Only gatherings passing isVisibleSoon are passed. The section still shows with an empty
        // list whenever gatherings are enabled.
        val visibleGatherings = myGatherings.filter { it.isVisibleSoon() }
        SectionGroup(copyText(copyStrings, "mobile.home.section.gatherings", fallback = "Gatherings")) {
          gatheringsContent(
                  gatherings = visibleGatherings,
                  hasCompletedInterview = hasCompletedInterview,
                  copyStrings = copyStrings,
                  alertMessage = alertMessage,
                  showGatheringsCta = showGoNext,
                  onVoiceHostClick = onVoiceHostClick,
                  onJoinGathering = onJoinGathering
          )
        }
        Spacer(Modifier.height(20.dp))
      }
      // Enabled readiness takes precedence and receives the activity prefs block as well. The else
      // branch shows the prefs alone, and activityPrefsVisible already excludes the case where
      // they fill the profile slot.
      if (!enableHomeEventsRail && activitiesReadiness?.enabled == true) {
        SectionGroup(copyText(copyStrings, "mobile.home.activities.section", fallback = "Activities")) {
          activitiesContent(
                  activities = activitiesReadiness,
                  copyStrings = copyStrings,
                  onStartActivitiesDiscussion = onStartActivitiesDiscussion,
                  onVoiceHostClick = onVoiceHostClick,
                  activityPrefsBlock = activityPrefs,
                  fernAvatarUrl = fernAvatarUrl,
                  onOpenInvitation = onOpenInvitation,
                  activityUsesProfileSlot = activityUsesProfileSlot,
                  acquisitionCompletedSurfaces = acquisitionCompletedSurfaces,
                  savingSurface = acquisitionSavingSurface,
                  onAcquisitionAnswer = onAcquisitionAnswer,
                  onAcquisitionDecline = onAcquisitionDecline,
                  onAcquisitionDefer = onAcquisitionDefer,
                  onAcquisitionTalkToFern = onAcquisitionTalkToFern,
                  suppressEncouragement = suppressAcquisitionEncouragement,
                  onAcquisitionShown = onAcquisitionShown,
                  onAddCustomInterest = onAddCustomInterest
          )
        }
        Spacer(Modifier.height(20.dp))
      } else if (!enableHomeEventsRail && activityPrefsVisible) {
        SectionGroup(copyText(copyStrings, "mobile.home.activities.section", fallback = "Activities")) {
          activityPrefsContent(
                  savingSurface = acquisitionSavingSurface,
                  activityPrefsBlock = activityPrefs,
                  acquisitionCompletedSurfaces = acquisitionCompletedSurfaces,
                  copyStrings = copyStrings,
                  onAcquisitionAnswer = onAcquisitionAnswer,
                  onAcquisitionDecline = onAcquisitionDecline,
                  onAcquisitionDefer = onAcquisitionDefer,
                  onAcquisitionTalkToFern = onAcquisitionTalkToFern,
                  suppressEncouragement = suppressAcquisitionEncouragement,
                  onAcquisitionShown = onAcquisitionShown,
                  onAddCustomInterest = onAddCustomInterest,
                  fernAvatarUrl = fernAvatarUrl
          )
        }
        Spacer(Modifier.height(20.dp))
      }
      // The live subtitles section is shown in both layouts whenever translation is enabled, with
      // the current translation state and the mode-selection callback.
      if (enableTranslation) {
        SectionGroup(copyText(copyStrings, "mobile.home.section.live_subtitles", fallback = "Live subtitles")) {
          liveSubtitlesContent(
                  copyStrings = copyStrings,
                  translationActive = translationActive,
                  onModeSelected = onModeSelected
          )
        }
        Spacer(Modifier.height(20.dp))
      }
    }
  }
}
