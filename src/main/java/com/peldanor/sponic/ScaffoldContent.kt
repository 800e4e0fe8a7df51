/*
 * Renders the area under the app's top-level Scaffold: a pull-to-refresh container whose body is
 * drawn by ScaffoldBodyContent and whose refresh gesture launches RefreshTabsAction on appScope.
 * ScaffoldContent holds nothing of its own; its constructor receives the shared app state and
 * clients and passes them on. The MutableState, MutableIntState and mutable-collection arguments
 * are the same objects the caller holds, so writes by either side are seen everywhere they are
 * read. Plain values such as homeSlotState, homeNextPlan, homeIdeas, homeOnboardingHold and
 * siblingBottomBarVisible are fixed for this instance, so new values need a new ScaffoldContent.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.peldanor.sponic.audio.AudioDeviceManager
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.AudioDevice
import com.peldanor.sponic.model.AudioSettings
import com.peldanor.sponic.model.BetaWaitlistJoinState
import com.peldanor.sponic.model.HomeSectionLoadState
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.model.ServerStatus
import com.peldanor.sponic.network.CopyRegistryClient
import com.peldanor.sponic.network.DinnerProfileGetClient
import com.peldanor.sponic.network.HostMvpProfileClient
import com.peldanor.sponic.network.MessagingClient
import com.peldanor.sponic.network.MyGatheringsClient
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.network.ProfileReflectionSegmentWire
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.network.SpotkaCalendarClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SubtitleClient
import com.peldanor.sponic.ui.components.BottomTab
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.screens.EventFeedbackTarget
import com.peldanor.sponic.ui.screens.HomeIdeaPreview
import com.peldanor.sponic.ui.screens.HomeNextPlan
import com.peldanor.sponic.ui.screens.ServerFirstNameCheck

import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * The Scaffold content slot: a pull-to-refresh box wrapping the current screen's body.
 * Pulling to refresh only reloads when the current screen is one of the main tabs.
 */
internal class ScaffoldContent(
    private val currentScreen: Screen,
    private val appScope: CoroutineScope,
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
    private val sessionClient: SupabaseSessionClient,
    private val appLanguageAccountGen: AtomicInteger,
    private val appLanguageSavesInFlight: AtomicInteger,
    private val client: SubtitleClient,
    private val abandonedInterviewLanguageSaveSeqs: MutableSet<Int>,
    private val copyRegistryClient: CopyRegistryClient,
    private val tabRefreshInFlight: MutableState<Boolean>,
    private val appAuthToken: MutableState<String>,
    private val googleIdToken: MutableState<String>,
    private val userName: MutableState<String>,
    private val isStaff: MutableState<Boolean>,
    private val freshSignInRequested: MutableState<Boolean>,
    private val activeInterviewLanguageSaveSeq: MutableState<Int?>,
    private val interviewLanguageSaving: MutableState<Boolean>,
    private val interviewLanguagePending: MutableState<Language?>,
    private val interviewLanguageConfirmed: MutableState<Language?>,
    private val interviewLanguageSeq: MutableState<Int>,
    private val appLanguagePickedLocally: MutableState<Boolean>,
    private val userEmail: MutableState<String>,
    private val userPhoto: MutableState<String>,
    private val serverFirstNameCheck: MutableState<ServerFirstNameCheck>,
    private val ideasAcquisitionDone: MutableState<Boolean>,
    private val pendingIdeasInterestsSearch: MutableState<Boolean>,
    private val profileStrengthPct: MutableState<Int?>,
    private val activitiesReadiness: MutableState<HostMvpProfileClient.ActivitiesBlock?>,
    private val homeEvents: MutableState<List<HostMvpProfileClient.HomeEvent>>,
    private val homeEventsForByOthersSeed: MutableState<List<SpotkaInvitationsClient.Match>?>,
    private val onboardingPayoffHandOverJob: MutableState<Job?>,
    private val onboardingPayoffHandOverStarted: MutableState<Boolean>,
    private val onboardingPayoff: MutableState<HostMvpProfileClient.OnboardingPayoff?>,
    private val profileAcquisition: MutableState<ProfileAcquisitionClient.GetResponse?>,
    private val acquisitionSavingSurface: MutableState<String?>,
    private val acquisitionCompletedSurfaces: MutableState<Set<String>>,
    private val showActivitiesChip: MutableState<Boolean>,
    private val sessionExpiredNotice: MutableState<Boolean>,
    private val screen: MutableState<Screen>,
    private val language: MutableState<Language>,
    private val copyStrings: MutableState<Map<String, String>>,
    private val tabReloadToken: MutableIntState,
    private val betaJoinState: MutableState<BetaWaitlistJoinState>,
    private val deviceInstanceId: String,
    private val onboardingAutoEnterSettled: MutableState<Boolean>,
    private val loginHistoryPrefs: SharedPreferences,
    private val appLanguageSaveMutex: Mutex,
    private val profileSyncClient: ProfileSyncClient,
    private val pendingOtpLogin: PendingOtpLogin,
    private val homeOnboardingHold: Boolean,
    private val homeFavoriteGeneration: HashMap<String, Int>,
    private val homeSlotState: SpotkaInvitationsClient.StateResponse?,
    private val homeNextPlan: HomeNextPlan?,
    private val homeInvitationsSection: MutableState<HomeSectionLoadState<SpotkaInvitationsClient.StateResponse>>,
    private val homeInvitationsRetry: MutableIntState,
    private val homeCalendarSection: MutableState<HomeSectionLoadState<HomeNextPlan?>>,
    private val calendarClient: SpotkaCalendarClient,
    private val homeIdeasSection: MutableState<HomeSectionLoadState<List<HomeIdeaPreview>>>,
    private val homeIdeasRetry: MutableIntState,
    private val homeIdeas: List<HomeIdeaPreview>?,
    private val showAlert: DisappearingAlertController,
    private val acquisitionReportedImpressions: MutableSet<String>,
    private val topBarActions: SponicaTopBarActions,
    private val interviewInfoClient: DinnerProfileGetClient,
    private val devMgr: AudioDeviceManager,
    private val homeEventsPending: MutableState<Boolean>,
    private val siblingBottomBarVisible: Boolean,
    private val betaGated: MutableState<Boolean>,
    private val betaCheckInFlight: MutableState<Boolean>,
    private val betaRecheckToken: MutableIntState,
    private val isWelcomeMessageDismissed: MutableState<Boolean>,
    private val betaEntranceAskedFor: MutableState<String?>,
    private val hasCompletedInterview: MutableState<Boolean>,
    private val profileStatusAttempted: MutableState<Boolean>,
    private val profileCompleteness: MutableState<Int?>,
    private val profileShouldExtend: MutableState<Boolean>,
    private val profileCompletionUserPrompt: MutableState<String?>,
    private val profileCompletionSegments: MutableState<List<ProfileReflectionSegmentWire>>,
    private val debugMode: MutableState<Boolean>,
    private val personalizedOnly: MutableState<Boolean>,
    private val remoteDiagnosticsEnabled: MutableState<Boolean>,
    private val remoteDiagnosticsAuthorized: MutableState<Boolean>,
    private val lastBottomTab: MutableState<BottomTab>,
    private val lastScreenJpeg: MutableState<ByteArray?>,
    private val hasAuthenticatedBefore: MutableState<Boolean>,
    private val interviewLanguage: MutableState<Language>,
    private val myGatherings: MutableState<List<MyGatheringsClient.Gathering>>,
    private val serverStatus: MutableState<ServerStatus>,
    private val unreadMessageCount: MutableState<Int>,
    private val unreadMessagePreviews: MutableState<List<MessagingClient.ConversationSummary>>,
    private val invitationsReloadToken: MutableIntState,
    private val secondaryBackStack: MutableState<List<Screen>>,
    private val audioSettings: MutableState<AudioSettings>,
    private val pendingIdeasAutoSearch: MutableState<Boolean>,
    private val profileLocationFocusRequest: MutableIntState,
    private val profilePersonalDetailsFocusRequest: MutableIntState,
    private val personalizedTaps: MutableState<Int>,
    private val eventFeedbackTarget: MutableState<EventFeedbackTarget?>,
    private val profileSavedScroll: MutableState<Int>,
    private val profileRestoreScroll: MutableState<Int>,
    private val reportSourceScreen: MutableState<String?>,
    private val reportProductUrl: MutableState<String?>,
    private val reportScreenContext: MutableState<String?>,
    private val devices: State<List<AudioDevice>>,
    private val selectedDevice: State<AudioDevice?>,
    private val serverUrl: MutableState<String>,
    private val showInterviewPrompt: MutableState<Boolean>,
    private val interviewLanguageSyncFailed: MutableState<Boolean>,
    private val reportCaptureLaunching: MutableState<Boolean>,
    private val profileDeleteAccountFocusRequest: MutableIntState,
    private val activitiesChipPollKey: MutableState<Int>,
) : @Composable (PaddingValues) -> Unit {
    // Makes the instance usable directly as the Scaffold content lambda, since the class
    // implements @Composable (PaddingValues) -> Unit. Each call reads tabRefreshInFlight.value, so
    // a change to that flag recomposes this box. The box itself stays in place. The body is
    // rebuilt from the same constructor arguments on every recomposition.
    @Composable
    override fun invoke(scaffoldPadding: PaddingValues) {
        // Decides once per call whether a pull is allowed to start a reload. It checks the
        // constructor's currentScreen, not the current value of the screen MutableState. If screen
        // changes, nothing here changes until the caller builds a new instance with a new
        // currentScreen. Example: on Screen.Calendar this is true, so a pull launches a job. On
        // any Screen subtype not named in the five checks, it is false and the pull launches
        // nothing.
        val refreshableTab = currentScreen is Screen.Home ||
            currentScreen is Screen.Invitations ||
            currentScreen is Screen.Calendar ||
            currentScreen is Screen.Conversations ||
            currentScreen is Screen.Music

        // The spinner is driven only by tabRefreshInFlight. It therefore shows whatever that
        // shared flag holds, whatever screen is showing and whether or not this pull launched
        // anything. onRefresh is a plain callback, not a suspend function, so the reload work has
        // to be moved into a coroutine. The check on refreshableTab happens inside the callback,
        // so a pull on another screen still reaches onRefresh and then does nothing.
        PullToRefreshBox(
            isRefreshing = tabRefreshInFlight.value,
            onRefresh = {
                if (refreshableTab) {
                    // Starts the reload on appScope rather than a composition-scoped coroutine, so
                    // the job's lifetime follows appScope and does not end when this box leaves
                    // the composition. Passing RefreshTabsAction as block means it runs as a
                    // suspending CoroutineScope extension. A new action is built on every pull,
                    // capturing the state objects held at that moment. It receives
                    // tabRefreshInFlight and tabReloadToken together with auth, identity,
                    // interview-language, onboarding and copy state. Because these are the same
                    // instances the body reads, anything the action writes shows up on the next
                    // recomposition.
                    appScope.launch(
                        block = RefreshTabsAction(
                            tabRefreshInFlight = tabRefreshInFlight,
                            copyRegistryClient = copyRegistryClient,
                            prefs = prefs,
                            activity = activity,
                            appAuthToken = appAuthToken,
                            googleIdToken = googleIdToken,
                            userName = userName,
                            isStaff = isStaff,
                            sessionClient = sessionClient,
                            freshSignInRequested = freshSignInRequested,
                            appLanguageAccountGen = appLanguageAccountGen,
                            appLanguageSavesInFlight = appLanguageSavesInFlight,
                            client = client,
                            activeInterviewLanguageSaveSeq = activeInterviewLanguageSaveSeq,
                            interviewLanguageSaving = interviewLanguageSaving,
                            interviewLanguagePending = interviewLanguagePending,
                            interviewLanguageConfirmed = interviewLanguageConfirmed,
                            interviewLanguageSeq = interviewLanguageSeq,
                            appLanguagePickedLocally = appLanguagePickedLocally,
                            userEmail = userEmail,
                            userPhoto = userPhoto,
                            serverFirstNameCheck = serverFirstNameCheck,
                            ideasAcquisitionDone = ideasAcquisitionDone,
                            pendingIdeasInterestsSearch = pendingIdeasInterestsSearch,
                            profileStrengthPct = profileStrengthPct,
                            activitiesReadiness = activitiesReadiness,
                            homeEvents = homeEvents,
                            homeEventsForByOthersSeed = homeEventsForByOthersSeed,
                            onboardingPayoffHandOverJob = onboardingPayoffHandOverJob,
                            onboardingPayoffHandOverStarted = onboardingPayoffHandOverStarted,
                            onboardingPayoff = onboardingPayoff,
                            profileAcquisition = profileAcquisition,
                            acquisitionSavingSurface = acquisitionSavingSurface,
                            acquisitionCompletedSurfaces = acquisitionCompletedSurfaces,
                            showActivitiesChip = showActivitiesChip,
                            abandonedInterviewLanguageSaveSeqs = abandonedInterviewLanguageSaveSeqs,
                            sessionExpiredNotice = sessionExpiredNotice,
                            screen = screen,
                            language = language,
                            copyStrings = copyStrings,
                            tabReloadToken = tabReloadToken,
                        ),
                    )
                }
            },
            // Only the Scaffold's bottom padding is applied; the top is left unpadded so the
            // refresh indicator, drawn at the top of the box, is not pushed down.
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = scaffoldPadding.calculateBottomPadding()),
        ) {
            // Draws the active screen inside the refresh box. It receives almost every constructor
            // argument, including the same state objects given to RefreshTabsAction: screen,
            // language, copyStrings, tabReloadToken, appAuthToken and the interview-language save
            // fields. What a refresh writes and what the body shows therefore stay in step.
            // devices and selectedDevice arrive as read-only State, so they can only be read here.
            // Any new argument added to the constructor must also be forwarded here, or to
            // RefreshTabsAction, before screens or the refresh can see it.
            ScaffoldBodyContent(
                currentScreen = currentScreen,
                betaJoinState = betaJoinState,
                appScope = appScope,
                prefs = prefs,
                activity = activity,
                sessionClient = sessionClient,
                appLanguageAccountGen = appLanguageAccountGen,
                appLanguageSavesInFlight = appLanguageSavesInFlight,
                client = client,
                abandonedInterviewLanguageSaveSeqs = abandonedInterviewLanguageSaveSeqs,
                deviceInstanceId = deviceInstanceId,
                onboardingAutoEnterSettled = onboardingAutoEnterSettled,
                loginHistoryPrefs = loginHistoryPrefs,
                appLanguageSaveMutex = appLanguageSaveMutex,
                profileSyncClient = profileSyncClient,
                pendingOtpLogin = pendingOtpLogin,
                homeOnboardingHold = homeOnboardingHold,
                homeFavoriteGeneration = homeFavoriteGeneration,
                homeSlotState = homeSlotState,
                homeNextPlan = homeNextPlan,
                homeInvitationsSection = homeInvitationsSection,
                homeInvitationsRetry = homeInvitationsRetry,
                homeCalendarSection = homeCalendarSection,
                calendarClient = calendarClient,
                homeIdeasSection = homeIdeasSection,
                homeIdeasRetry = homeIdeasRetry,
                homeIdeas = homeIdeas,
                showAlert = showAlert,
                acquisitionReportedImpressions = acquisitionReportedImpressions,
                topBarActions = topBarActions,
                interviewInfoClient = interviewInfoClient,
                devMgr = devMgr,
                homeEventsPending = homeEventsPending,
                siblingBottomBarVisible = siblingBottomBarVisible,
                betaGated = betaGated,
                copyStrings = copyStrings,
                betaCheckInFlight = betaCheckInFlight,
                userEmail = userEmail,
                language = language,
                betaRecheckToken = betaRecheckToken,
                appAuthToken = appAuthToken,
                activeInterviewLanguageSaveSeq = activeInterviewLanguageSaveSeq,
                interviewLanguageSaving = interviewLanguageSaving,
                interviewLanguagePending = interviewLanguagePending,
                interviewLanguageConfirmed = interviewLanguageConfirmed,
                interviewLanguageSeq = interviewLanguageSeq,
                appLanguagePickedLocally = appLanguagePickedLocally,
                userName = userName,
                userPhoto = userPhoto,
                serverFirstNameCheck = serverFirstNameCheck,
                googleIdToken = googleIdToken,
                ideasAcquisitionDone = ideasAcquisitionDone,
                pendingIdeasInterestsSearch = pendingIdeasInterestsSearch,
                profileStrengthPct = profileStrengthPct,
                activitiesReadiness = activitiesReadiness,
                homeEvents = homeEvents,
                homeEventsForByOthersSeed = homeEventsForByOthersSeed,
                onboardingPayoffHandOverJob = onboardingPayoffHandOverJob,
                onboardingPayoffHandOverStarted = onboardingPayoffHandOverStarted,
                onboardingPayoff = onboardingPayoff,
                profileAcquisition = profileAcquisition,
                acquisitionSavingSurface = acquisitionSavingSurface,
                acquisitionCompletedSurfaces = acquisitionCompletedSurfaces,
                showActivitiesChip = showActivitiesChip,
                freshSignInRequested = freshSignInRequested,
                sessionExpiredNotice = sessionExpiredNotice,
                isWelcomeMessageDismissed = isWelcomeMessageDismissed,
                betaEntranceAskedFor = betaEntranceAskedFor,
                hasCompletedInterview = hasCompletedInterview,
                profileStatusAttempted = profileStatusAttempted,
                profileCompleteness = profileCompleteness,
                profileShouldExtend = profileShouldExtend,
                profileCompletionUserPrompt = profileCompletionUserPrompt,
                profileCompletionSegments = profileCompletionSegments,
                debugMode = debugMode,
                personalizedOnly = personalizedOnly,
                remoteDiagnosticsEnabled = remoteDiagnosticsEnabled,
                remoteDiagnosticsAuthorized = remoteDiagnosticsAuthorized,
                isStaff = isStaff,
                lastBottomTab = lastBottomTab,
                lastScreenJpeg = lastScreenJpeg,
                screen = screen,
                hasAuthenticatedBefore = hasAuthenticatedBefore,
                interviewLanguage = interviewLanguage,
                myGatherings = myGatherings,
                serverStatus = serverStatus,
                unreadMessageCount = unreadMessageCount,
                unreadMessagePreviews = unreadMessagePreviews,
                tabReloadToken = tabReloadToken,
                invitationsReloadToken = invitationsReloadToken,
                secondaryBackStack = secondaryBackStack,
                audioSettings = audioSettings,
                pendingIdeasAutoSearch = pendingIdeasAutoSearch,
                profileLocationFocusRequest = profileLocationFocusRequest,
                profilePersonalDetailsFocusRequest = profilePersonalDetailsFocusRequest,
                personalizedTaps = personalizedTaps,
                eventFeedbackTarget = eventFeedbackTarget,
                profileSavedScroll = profileSavedScroll,
                profileRestoreScroll = profileRestoreScroll,
                profileDeleteAccountFocusRequest = profileDeleteAccountFocusRequest,
                reportSourceScreen = reportSourceScreen,
                reportProductUrl = reportProductUrl,
                reportScreenContext = reportScreenContext,
                devices = devices,
                selectedDevice = selectedDevice,
                serverUrl = serverUrl,
                showInterviewPrompt = showInterviewPrompt,
                interviewLanguageSyncFailed = interviewLanguageSyncFailed,
                reportCaptureLaunching = reportCaptureLaunching,
                activitiesChipPollKey = activitiesChipPollKey,
            )
        }
    }
}
