/*
 * The Home route: a top bar over HomeScreenContent. The screen loads its own invitations section
 * (the spotka-invitations state for the slot rows) whenever the token, the tab reload token or the
 * section's retry counter changes. The calendar section's retry is the app's (a token refresh, then
 * the joined badge and next plan from spotka-calendar-events); the ideas section's retry bumps the
 * counter the app's ideas refresh is keyed on. While onboarding still holds Home, a spinner shows
 * and turns into a retry after a timeout. The host sheet offers to start an invitation or to host
 * from an idea.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.peldanor.sponic.model.HomeSectionLoadState
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.HostMvpProfileClient
import com.peldanor.sponic.network.MessagingClient
import com.peldanor.sponic.network.MyGatheringsClient
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.network.ProfileReflectionSegmentWire
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.LocalDisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopAppBar
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import kotlinx.coroutines.delay

/** Home shows the rail layout: slot rows, the events rail, the ideas host card. */
private const val ENABLE_HOME_EVENTS_RAIL = true

/** Gatherings and live subtitles belong to the classic layout and stay off. */
private const val ENABLE_GATHERINGS = false
private const val ENABLE_TRANSLATION = false

/** How long the onboarding spinner waits before it offers a retry. */
private const val ONBOARDING_HOLD_TIMEOUT_MS = 20_000L

/** At most this many idea thumbnails feed the host card. */
private const val HOME_IDEA_PREVIEW_LIMIT = 6

/**
 * The Home route. [invitationsSection], [calendarSection] and [ideasSection] are shared with the
 * app; this screen fills the invitations section itself and retries the other two.
 */
@Composable
internal fun HomeScreen(
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    topBarActions: SponicaTopBarActions,
    copyStrings: Map<String, String>,
    prefs: SharedPreferences,
    reloadToken: Int,
    onboardingHold: Boolean,
    showWelcomeMessage: Boolean,
    unreadMessagePreviews: List<MessagingClient.ConversationSummary>,
    unreadMessageCount: Int,
    profileCompleteness: Int?,
    hasCompletedInterview: Boolean?,
    profileStrengthPct: Int?,
    profileCompletionUserPrompt: String?,
    profileCompletionSegments: List<ProfileReflectionSegmentWire>,
    acquisition: ProfileAcquisitionClient.GetResponse?,
    acquisitionCompletedSurfaces: Set<String>,
    acquisitionSavingSurface: String?,
    invitationsSection: MutableState<HomeSectionLoadState<SpotkaInvitationsClient.StateResponse>>,
    invitationsRetry: MutableIntState,
    calendarSection: MutableState<HomeSectionLoadState<HomeNextPlan?>>,
    onRetryHomeCalendar: () -> Unit,
    ideasSection: MutableState<HomeSectionLoadState<List<HomeIdeaPreview>>>,
    ideasRetry: MutableIntState,
    homeEvents: State<List<HostMvpProfileClient.HomeEvent>>,
    homeEventsPending: Boolean,
    activitiesReadiness: HostMvpProfileClient.ActivitiesBlock?,
    showActivitiesChip: Boolean,
    myGatherings: List<MyGatheringsClient.Gathering>,
    eventFeedbackTarget: MutableState<EventFeedbackTarget?>,
    onWelcomeDismiss: () -> Unit,
    onOpenInvitation: (String) -> Unit,
    onOpenHomeEvent: (String) -> Unit,
    onOpenCalendarEvent: (String) -> Unit,
    onOpenCalendar: () -> Unit,
    onOpenYours: () -> Unit,
    onOpenProfile: () -> Unit,
    onMessagesClick: () -> Unit,
    onMessagePreviewClick: (MessagingClient.ConversationSummary) -> Unit,
    onSeeMoreEvents: (() -> Unit)?,
    onHostFromIdea: () -> Unit,
    onJoinGathering: (MyGatheringsClient.Gathering) -> Unit,
    onVoiceHostClick: () -> Unit,
    onStartActivitiesDiscussion: () -> Unit,
    onToggleHomeEventFavorite: ((String, Boolean) -> Unit)?,
    onAcquisitionAnswer: (String, String, List<String>, List<String>) -> Unit,
    onAcquisitionDecline: (String, String) -> Unit,
    onAcquisitionDefer: (String, String) -> Unit,
    onAcquisitionTalkToFern: (String, String) -> Unit,
    onAcquisitionShown: (String) -> Unit,
    onAddCustomInterest: suspend (String) -> String,
) {
    val scrollState = rememberScrollState()
    val alert = LocalDisappearingAlertController.current
    val invitationsClient = remember { SpotkaInvitationsClient() }
    val onboardingHoldTimedOut = remember { mutableStateOf(false) }
    val onboardingHoldAttempt = remember { mutableIntStateOf(0) }
    val fernAvatarUrl = remember { mutableStateOf("") }
    val hostSheetOpen = remember { mutableStateOf(false) }
    val alertMessage = remember { mutableStateOf<String?>(null) }
    val locale = topBarActions.language.code

    // The spinner turns into a retry once the hold has lasted the timeout; each retry attempt
    // starts the wait again.
    LaunchedEffect(onboardingHold, onboardingHoldAttempt.intValue) {
        if (!onboardingHold) {
            onboardingHoldTimedOut.value = false
            return@LaunchedEffect
        }
        delay(ONBOARDING_HOLD_TIMEOUT_MS)
        onboardingHoldTimedOut.value = true
    }
    // The invitations section: the spotka-invitations state behind the slot rows.
    LaunchedEffect(authToken, reloadToken, invitationsRetry.intValue, onboardingHold, locale) {
        if (onboardingHold) return@LaunchedEffect
        loadHomeInvitations(invitationsClient, authToken, refreshAuthToken, locale, invitationsSection)
    }
    // Gathering alerts are shown through the app's disappearing alert.
    LaunchedEffect(alertMessage.value) {
        alertMessage.value?.let { message ->
            alert(message)
            alertMessage.value = null
        }
    }

    Scaffold(
        topBar = {
            SponicaTopAppBar(
                title = copyText(copyStrings, "mobile.nav.home", fallback = "Home"),
                topBarActions = topBarActions,
            )
        },
    ) { padding: PaddingValues ->
        HomeScreenContent(
            onboardingDecisionPending = onboardingHold,
            scrollState = scrollState,
            copyStrings = copyStrings,
            onRetryOnboardingHold = { invitationsRetry.intValue += 1 },
            onboardingHoldTimedOut = onboardingHoldTimedOut,
            onboardingHoldAttempt = onboardingHoldAttempt,
            enableHomeEventsRail = ENABLE_HOME_EVENTS_RAIL,
            showWelcomeMessage = showWelcomeMessage,
            unreadMessagePreviews = unreadMessagePreviews,
            unreadMessageCount = unreadMessageCount,
            profileCompleteness = profileCompleteness,
            hasCompletedInterview = hasCompletedInterview,
            acquisition = acquisition,
            profileStrengthPct = profileStrengthPct,
            invitationsSection = invitationsSection.value,
            onRetryHomeInvitations = { invitationsRetry.intValue += 1 },
            calendarSection = calendarSection.value,
            onRetryHomeCalendar = onRetryHomeCalendar,
            spotkaState = invitationsSection.value.value,
            nextJoinedPlan = calendarSection.value.value,
            topBarActions = topBarActions,
            homeEvents = homeEvents.value,
            homeEventsPending = homeEventsPending,
            ideasSection = ideasSection.value,
            onRetryHomeIdeas = { ideasRetry.intValue += 1 },
            activitiesReadiness = activitiesReadiness,
            homeIdeas = ideasSection.value.value.orEmpty(),
            onOpenInvitation = onOpenInvitation,
            onHostFromIdea = onHostFromIdea,
            acquisitionCompletedSurfaces = acquisitionCompletedSurfaces,
            enableGatherings = ENABLE_GATHERINGS,
            enableTranslation = ENABLE_TRANSLATION,
            onOpenProfile = onOpenProfile,
            myGatherings = myGatherings,
            welcomeMessage = copyText(
                copyStrings,
                "mobile.home.welcome.body",
                fallback = "Fern looks for people and plans that fit you. Tell Fern what you like, and check back here.",
            ),
            onWelcomeDismiss = onWelcomeDismiss,
            onMessagesClick = onMessagesClick,
            onMessagePreviewClick = onMessagePreviewClick,
            onOpenHomeEvent = onOpenHomeEvent,
            onOpenCalendarEvent = onOpenCalendarEvent,
            onOpenCalendar = onOpenCalendar,
            onOpenYours = onOpenYours,
            onVoiceHostClick = onVoiceHostClick,
            fernAvatarUrl = fernAvatarUrl,
            onSeeMoreEvents = onSeeMoreEvents,
            onToggleHomeEventFavorite = onToggleHomeEventFavorite,
            hostSheetOpen = hostSheetOpen,
            acquisitionSavingSurface = acquisitionSavingSurface,
            onAcquisitionAnswer = onAcquisitionAnswer,
            onAcquisitionDecline = onAcquisitionDecline,
            onAcquisitionDefer = onAcquisitionDefer,
            onAcquisitionTalkToFern = onAcquisitionTalkToFern,
            onAcquisitionShown = onAcquisitionShown,
            onAddCustomInterest = onAddCustomInterest,
            profileCompletionUserPrompt = profileCompletionUserPrompt.orEmpty(),
            profileCompletionSegments = profileCompletionSegments,
            alertMessage = alertMessage,
            onJoinGathering = onJoinGathering,
            onStartActivitiesDiscussion = onStartActivitiesDiscussion,
            translationActive = false,
            onModeSelected = {},
        )(padding)
    }

    // The host sheet: start an invitation of one's own, or pick an idea to host.
    if (hostSheetOpen.value) {
        AlertDialog(
            onDismissRequest = { hostSheetOpen.value = false },
            title = { Text(copyText(copyStrings, "mobile.home.host.sheet_title", fallback = "Host something")) },
            text = {
                Text(
                    copyText(
                        copyStrings,
                        "mobile.home.host.sheet_body",
                        fallback = "Write your own invitation, or start from one of Fern's ideas.",
                    ),
                )
            },
            confirmButton = {
                TextButton(onClick = { hostSheetOpen.value = false; onOpenYours() }) {
                    Text(copyText(copyStrings, "mobile.home.host.create", fallback = "Create an invitation"))
                }
            },
            dismissButton = {
                TextButton(onClick = { hostSheetOpen.value = false; onHostFromIdea() }) {
                    Text(copyText(copyStrings, "mobile.home.host.from_idea", fallback = "Browse ideas"))
                }
            },
        )
    }

    // A post-event feedback push (or a tap on it) opens the feedback sheet over Home.
    eventFeedbackTarget.value?.let { target ->
        Box(Modifier.fillMaxSize()) { EventFeedbackSheet(target, authToken, refreshAuthToken, copyStrings, onDismiss = { eventFeedbackTarget.value = null }) }
    }
}

/**
 * Loads the spotka-invitations state into [section]. A 401 gets one retry with a refreshed token;
 * without any token the section fails with `profile_required`.
 */
internal suspend fun loadHomeInvitations(
    client: SpotkaInvitationsClient,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    locale: String,
    section: MutableState<HomeSectionLoadState<SpotkaInvitationsClient.StateResponse>>,
) {
    section.value = section.value.begin()
    try {
        var token = authToken?.takeIf { it.isNotBlank() } ?: refreshAuthToken()
        if (token.isNullOrBlank()) {
            section.value = section.value.fail("profile_required")
            return
        }
        var result = client.state(token, locale, ensure = false)
        if (result is SpotkaInvitationsClient.Result.Error && result.statusCode == 401) {
            token = refreshAuthToken()
            if (!token.isNullOrBlank()) result = client.state(token, locale, ensure = false)
        }
        section.value = when (result) {
            is SpotkaInvitationsClient.Result.Ok -> section.value.succeed(result.data)
            is SpotkaInvitationsClient.Result.Error -> section.value.fail(result.errorCode)
        }
    } finally {
        if (section.value.loading) section.value = section.value.cancel()
    }
}

/**
 * The retry handler for the onboarding timeout: it clears the timed-out flag, counts the attempt
 * (which restarts the timeout wait) and asks the caller to retry.
 */
internal fun onboardingRetryHandler(
    onRetryOnboardingHold: () -> Unit,
    onboardingHoldAttempt: MutableIntState,
    onboardingHoldTimedOut: MutableState<Boolean>,
): suspend () -> Unit = {
    onboardingHoldTimedOut.value = false
    onboardingHoldAttempt.intValue += 1
    onRetryOnboardingHold()
}

/**
 * Thumbnails for the Home host card: listed, not dismissed ideas that carry an image, keyed by
 * their source key, at most [HOME_IDEA_PREVIEW_LIMIT] of them.
 */
internal fun homeIdeaPreviews(ideas: List<SpotkaIdeasClient.Idea>): List<HomeIdeaPreview> =
    ideas.asSequence()
        .filter { it.state != "dismissed" }
        .mapNotNull { idea ->
            val url = listOf(idea.image_thumb_url, idea.image_card_url, idea.image_url)
                .firstOrNull { !it.isNullOrBlank() } ?: return@mapNotNull null
            val key = idea.sourceKey.ifEmpty { idea.id.orEmpty() }
            if (key.isEmpty()) null else HomeIdeaPreview(key, url)
        }
        .distinctBy { it.key }
        .take(HOME_IDEA_PREVIEW_LIMIT)
        .toList()
