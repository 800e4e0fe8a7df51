package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.compose.foundation.layout.PaddingValues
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
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

// Holds the state and references captured by the main screen content lambda.
private class MainActivityScreenContent(
    private val currentScreen: Screen,
    private val betaJoinState: MutableState<BetaWaitlistJoinState>,
    private val appScope: CoroutineScope,
    private val activity: MainActivity,
    private val deviceInstanceId: String,
    private val prefs: SharedPreferences,
    private val appLanguageAccountGen: AtomicInteger,
    private val appLanguageSavesInFlight: AtomicInteger,
    private val client: SubtitleClient,
    private val abandonedInterviewLanguageSaveSeqs: MutableSet<Int>,
    private val onboardingAutoEnterSettled: MutableState<Boolean>,
    private val loginHistoryPrefs: SharedPreferences,
    private val sessionClient: SupabaseSessionClient,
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
    private val homeIdeas: List<HomeIdeaPreview>,
    private val showAlert: DisappearingAlertController,
    private val acquisitionReportedImpressions: MutableSet<String>,
    private val topBarActions: SponicaTopBarActions,
    private val interviewInfoClient: DinnerProfileGetClient,
    private val devMgr: AudioDeviceManager,
    private val homeEventsPending: MutableState<Boolean>,
    private val siblingBottomBarVisible: Boolean,
    private val betaGated: MutableState<Boolean>,
    private val copyStrings: MutableState<Map<String, String>>,
    private val betaCheckInFlight: MutableState<Boolean>,
    private val userEmail: MutableState<String>,
    private val language: MutableState<Language>,
    private val betaRecheckToken: MutableIntState,
    private val appAuthToken: MutableState<String?>,
    private val activeInterviewLanguageSaveSeq: MutableState<Int>,
    private val interviewLanguageSaving: MutableState<Boolean>,
    private val interviewLanguagePending: MutableState<Language?>,
    private val interviewLanguageConfirmed: MutableState<Language?>,
    private val interviewLanguageSeq: MutableState<Int>,
    private val appLanguagePickedLocally: MutableState<Boolean>,
    private val userName: MutableState<String?>,
    private val userPhoto: MutableState<String?>,
    private val serverFirstNameCheck: MutableState<ServerFirstNameCheck?>,
    private val googleIdToken: MutableState<String?>,
    private val ideasAcquisitionDone: MutableState<Boolean>,
    private val pendingIdeasInterestsSearch: MutableState<Boolean>,
    private val profileStrengthPct: MutableState<Int?>,
    private val activitiesReadiness: MutableState<HostMvpProfileClient.ActivitiesBlock?>,
    private val homeEvents: MutableState<List<HostMvpProfileClient.HomeEvent>>,
    private val homeEventsForByOthersSeed: MutableState<List<SpotkaInvitationsClient.Match>>,
    private val onboardingPayoffHandOverJob: MutableState<Job?>,
    private val onboardingPayoffHandOverStarted: MutableState<Boolean>,
    private val onboardingPayoff: MutableState<HostMvpProfileClient.OnboardingPayoff?>,
    private val profileAcquisition: MutableState<ProfileAcquisitionClient.GetResponse?>,
    private val acquisitionSavingSurface: MutableState<String?>,
    private val acquisitionCompletedSurfaces: MutableState<Set<String>>,
    private val showActivitiesChip: MutableState<Boolean>,
    private val freshSignInRequested: MutableState<Boolean>,
    private val sessionExpiredNotice: MutableState<Boolean>,
    private val isWelcomeMessageDismissed: MutableState<Boolean>,
    private val betaEntranceAskedFor: MutableState<String>,
    private val hasCompletedInterview: MutableState<Boolean>,
    private val profileStatusAttempted: MutableState<Boolean>,
    private val profileCompleteness: MutableState<Int>,
    private val profileShouldExtend: MutableState<Boolean>,
    private val profileCompletionUserPrompt: MutableState<String?>,
    private val profileCompletionSegments: MutableState<List<ProfileReflectionSegmentWire>>,
    private val debugMode: MutableState<Boolean>,
    private val personalizedOnly: MutableState<Boolean>,
    private val remoteDiagnosticsEnabled: MutableState<Boolean>,
    private val remoteDiagnosticsAuthorized: MutableState<Boolean>,
    private val isStaff: MutableState<Boolean>,
    private val lastBottomTab: MutableState<BottomTab>,
    private val lastScreenJpeg: MutableState<ByteArray?>,
    private val screen: MutableState<Screen>,
    private val hasAuthenticatedBefore: MutableState<Boolean>,
    private val interviewLanguage: MutableState<Language?>,
    private val myGatherings: MutableState<List<MyGatheringsClient.Gathering>>,
    private val serverStatus: MutableState<ServerStatus>,
    private val unreadMessageCount: MutableState<Int>,
    private val unreadMessagePreviews: MutableState<List<MessagingClient.ConversationSummary>>,
    private val tabReloadToken: MutableIntState,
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
) : (Modifier, PaddingValues, DrawerOpener) -> Unit
