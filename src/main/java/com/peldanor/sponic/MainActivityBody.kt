/*
 * The navigation host. MainActivityBody creates, once per activity, every state holder that the
 * screens, the session functions and the background jobs share: the current Screen and its back
 * stack, the session (token, name, e-mail, photo, staff flag), languages and copy strings, the
 * onboarding and profile flags, the home sections, badges, diagnostics switches and the buffers
 * for links and pushes that arrive while signed out. It starts the work that runs while the app is
 * open (session restore, magic link and test sign-in, push commands, copy, brand and usage
 * refreshes, badges and pollers, launch-route bookkeeping) and lays out the Scaffold: the screen
 * inside a pull-to-refresh box (ScaffoldContent), the bottom bar (BottomBarContent), and over it
 * the analytics consent card, the legal notice and the fast-capture overlay. Which composable a
 * Screen opens is decided in ScaffoldBodyContent.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.firebase.FirebaseApp
import com.peldanor.sponic.analytics.Analytics
import com.peldanor.sponic.audio.AudioDeviceManager
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.AppRoute
import com.peldanor.sponic.model.BetaWaitlistJoinState
import com.peldanor.sponic.model.CopyRegistryStore
import com.peldanor.sponic.model.HomeSectionLoadState
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.model.LegalRevisionNotice
import com.peldanor.sponic.model.ProfileKeys
import com.peldanor.sponic.model.ServerStatus
import com.peldanor.sponic.model.brandMobileStrings
import com.peldanor.sponic.network.CopyRegistryClient
import com.peldanor.sponic.network.DinnerProfileGetClient
import com.peldanor.sponic.network.HostMvpProfileClient
import com.peldanor.sponic.network.MessagingClient
import com.peldanor.sponic.network.MobileBuildsClient
import com.peldanor.sponic.network.MyGatheringsClient
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.network.ProfileReflectionSegmentWire
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.network.SpotkaCalendarClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SubtitleClient
import com.peldanor.sponic.push.CalendarJoinedBus
import com.peldanor.sponic.ui.components.AnalyticsConsentCard
import com.peldanor.sponic.ui.components.AppUpdateUiState
import com.peldanor.sponic.ui.components.BottomTab
import com.peldanor.sponic.ui.components.LegalRevisionNoticeCard
import com.peldanor.sponic.ui.components.LocalDisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.screens.EventFeedbackTarget
import com.peldanor.sponic.ui.screens.FastCaptureOverlay
import com.peldanor.sponic.ui.screens.HomeIdeaPreview
import com.peldanor.sponic.ui.screens.HomeNextPlan
import com.peldanor.sponic.ui.screens.ServerFirstNameCheck
import com.peldanor.sponic.update.AppUpdateInstaller
import com.peldanor.sponic.update.AppUpdateLogic
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * The launch values are read once, when the holders are first remembered. A blank [savedName] is
 * the signed-out state: [appLinkRoute] is then buffered until sign-in, as are [signedOutPushScreen]
 * and [signedOutEventFeedback]; signed in, onCreate has already turned the link into
 * [initialScreen]. [initialEventFeedback] opens the feedback sheet of a tapped event-feedback push.
 */
@Composable
internal fun MainActivityBody(
    prefs: SharedPreferences,
    activity: MainActivity,
    loginHistoryPrefs: SharedPreferences,
    deviceInstanceId: String,
    devicePrefs: SharedPreferences,
    legalNoticeScripted: Boolean,
    initialScreen: Screen,
    appLinkRoute: AppRoute?,
    signedOutPushScreen: Screen?,
    signedOutEventFeedback: EventFeedbackTarget?,
    initialEventFeedback: EventFeedbackTarget?,
    savedName: String?,
    savedEmail: String?,
    savedPhoto: String?,
    savedLang: String?,
    defaultLang: Language,
    savedInterviewLang: String?,
    savedDebugMode: Boolean,
    savedRemoteDiagnostics: Boolean,
    savedShowInterviewPrompt: Boolean,
    savedWelcomeMessageDismissed: Boolean,
    showAnalyticsConsentAtLaunch: Boolean,
) {
    // Coroutines launched from the click handlers below (language saves, fast capture, update
    // checks and downloads, report capture, brand refresh on return) run in this scope, which is
    // tied to this composition, so they are cancelled when MainActivityBody leaves it. The same
    // scope is handed to hydrateSignedInProfile, the sign-in functions, signOut and
    // ScaffoldContent so that their own launches share that lifetime.
    val appScope = rememberCoroutineScope()
    // Read once from the composition local and handed on to link verification, push-command
    // collection and ScaffoldContent, so every path shows alerts through the same controller.
    val showAlert = LocalDisappearingAlertController.current

    // --- Clients, one per activity ---
    val sessionClient = remember { SupabaseSessionClient() }
    // The subtitle client is shared and changed in place: its serverUrl is overwritten from the
    // serverUrl state whenever the screen or that state changes, its ID token follows
    // googleIdToken, and SubtitleClientDisposer supplies the dispose result of its
    // DisposableEffect.
    val client = remember { SubtitleClient() }
    // Like the other clients here, it is created by plain remember, so it lasts across
    // recompositions but not across a recreated activity, where a new instance is built.
    val profileSyncClient = remember { ProfileSyncClient() }
    val calendarClient = remember { SpotkaCalendarClient() }
    val interviewInfoClient = remember { DinnerProfileGetClient() }
    val copyRegistryClient = remember { CopyRegistryClient() }
    val messagingClient = remember { MessagingClient() }
    // The activity releases the device monitor in onDestroy.
    val devMgr = remember { AudioDeviceManager(activity).also { activity.deviceManager = it } }
    // collectAsState turns the device manager's flows into State, so a change in the device list
    // or in the selected device recomposes this body, and the new values reach ScaffoldContent.
    val devices = devMgr.devices.collectAsState()
    val selectedDevice = devMgr.selectedDevice.collectAsState()

    // --- Navigation ---
    val screen = remember { mutableStateOf(initialScreen) }
    // Settings is the only entry that pushes onto this stack: it appends the screen it was opened
    // from. Profile, Logout, the messages entries and Home empty the stack. For example, tapping
    // Settings on Calendar leaves [Calendar] here with Settings shown.
    val secondaryBackStack = remember { mutableStateOf(emptyList<Screen>()) }
    // Starts at Home each launch. The bottom bar and ScaffoldContent both read and write this
    // state, so they agree on which tab was last picked.
    val lastBottomTab = remember { mutableStateOf(BottomTab.Home) }
    // -1 means no home reset is pending; onStart's decision is copied in by the observer below.
    val homeResetToken = remember { mutableLongStateOf(-1L) }
    // A link or push that arrives signed out waits here until a user name is known. A route kept
    // from an earlier signed-out launch is read back from prefs.
    val pendingSignedOutAppRoute = remember {
        // When a name is saved, takeIf drops appLinkRoute because onCreate has already used it,
        // and the route stored in prefs is read instead. For example, a saved non-blank name with
        // a link gives null from takeIf, so prefs decides. When signed out with no link, prefs
        // decides too. So a route stored on an earlier launch can still be handed over once a name
        // is known.
        mutableStateOf(appLinkRoute.takeIf { savedName.isNullOrBlank() } ?: readPendingSignedOutRoute(prefs))
    }
    // The push buffers start from what onCreate passed in. They are emptied by
    // pendingSignedOutPushEffect once the user is signed in and Login has been left.
    val pendingSignedOutPushScreen = remember { mutableStateOf(signedOutPushScreen) }
    val pendingSignedOutEventFeedback = remember { mutableStateOf(signedOutEventFeedback) }
    val eventFeedbackTarget = remember { mutableStateOf(initialEventFeedback) }

    // --- Session ---
    val appAuthToken = remember { mutableStateOf(prefs.getString(ProfileKeys.SUPABASE_ACCESS_TOKEN, null).orEmpty()) }
    val googleIdToken = remember { mutableStateOf(prefs.getString(ProfileKeys.GOOGLE_ID_TOKEN, null).orEmpty()) }
    // Whether the user is signed in depends only on this name being non-blank, not on a token.
    // Setting the name is what lifts the signed-out buffers and shows the bottom bar.
    val userName = remember { mutableStateOf(savedName.orEmpty()) }
    val userEmail = remember { mutableStateOf(savedEmail.orEmpty()) }
    val userPhoto = remember { mutableStateOf(savedPhoto.orEmpty()) }
    val isStaff = remember { mutableStateOf(prefs.getBoolean(ProfileKeys.IS_STAFF, false)) }
    val freshSignInRequested = remember { mutableStateOf(false) }
    val sessionExpiredNotice = remember { mutableStateOf(false) }
    // Read from the separate login-history prefs rather than from prefs, under its own key, and
    // passed to both sign-in paths and to ScaffoldContent.
    val hasAuthenticatedBefore = remember {
        mutableStateOf(loginHistoryPrefs.getBoolean("has_authenticated_before", false))
    }
    val pendingOtpLogin = remember { PendingOtpLogin() }

    // --- Languages and copy ---
    val language = remember {
        // Picks the UI locale whose code equals the saved one. With no saved value, or with a code
        // that is not in UI_LOCALES, find returns null and defaultLang is used.
        mutableStateOf(Language.UI_LOCALES.find { it.code == savedLang } ?: defaultLang)
    }
    val interviewLanguage = remember {
        // Falls back to the UI language as it is at first composition. This is a one-time copy:
        // picking a new UI language later does not move the interview language.
        mutableStateOf(Language.INTERVIEW_LOCALES.find { it.code == savedInterviewLang } ?: language.value)
    }
    val copyStrings = remember {
        // Copy strings start from the cache in prefs for the current language and are then
        // branded. onLanguageChanged rebuilds them the same way for the newly picked language.
        mutableStateOf(
            brandMobileStrings(CopyRegistryStore.loadMobileStrings(prefs, language.value.code), "Spotka", "spotka")
        )
    }
    // These counters and the mutex are plain objects, not Compose state, so changing them never
    // recomposes. Being atomic, they can be read and updated from the coroutines that save and
    // hydrate the app language: the top-bar language picker, both sign-in paths,
    // hydrateSignedInProfile and the copy refresh.
    val appLanguageAccountGen = remember { AtomicInteger(0) }
    val appLanguageSavesInFlight = remember { AtomicInteger(0) }
    val appLanguageSaveMutex = remember { Mutex() }
    // Set to true by the top-bar picker before persistPreferredLanguage runs, and read and written
    // again by hydrateSignedInProfile through the getter and setter it is given.
    val appLanguagePickedLocally = remember { mutableStateOf(false) }
    val activeInterviewLanguageSaveSeq = remember { mutableStateOf<Int?>(null) }
    val interviewLanguageSaving = remember { mutableStateOf(false) }
    val interviewLanguagePending = remember { mutableStateOf<Language?>(null) }
    val interviewLanguageConfirmed = remember { mutableStateOf<Language?>(null) }
    val interviewLanguageSeq = remember { mutableStateOf(0) }
    val interviewLanguageSyncFailed = remember { mutableStateOf(false) }
    // A plain mutable set kept by remember: adding to it or removing from it does not recompose.
    // It is shared by reference with sessionRestore, the copy refresh, the token refresher and
    // ScaffoldContent.
    val abandonedInterviewLanguageSaveSeqs = remember { mutableSetOf<Int>() }

    // --- Profile, onboarding and acquisition ---
    val serverFirstNameCheck = remember { mutableStateOf(ServerFirstNameCheck("", false, 0L)) }
    val hasCompletedInterview = remember { mutableStateOf(prefs.getBoolean("has_completed_interview", false)) }
    val profileStatusAttempted = remember { mutableStateOf(false) }
    // A stored negative value means unknown. The default of -1, used when the key is missing,
    // becomes null through takeIf, while a stored 0 stays 0.
    val profileCompleteness = remember {
        mutableStateOf(prefs.getInt("profile_completeness", -1).takeIf { it >= 0 })
    }
    val profileShouldExtend = remember { mutableStateOf(false) }
    val profileCompletionUserPrompt = remember { mutableStateOf<String?>(null) }
    val profileCompletionSegments = remember { mutableStateOf(emptyList<ProfileReflectionSegmentWire>()) }
    val profileStrengthPct = remember { mutableStateOf<Int?>(null) }
    val activitiesReadiness = remember { mutableStateOf<HostMvpProfileClient.ActivitiesBlock?>(null) }
    val showActivitiesChip = remember { mutableStateOf(false) }
    // Each change of this key restarts the activities-chip poll effect further down, cancelling
    // the poll that was running.
    val activitiesChipPollKey = remember { mutableStateOf(0) }
    val ideasAcquisitionDone = remember { mutableStateOf(false) }
    val pendingIdeasInterestsSearch = remember { mutableStateOf(false) }
    val pendingIdeasAutoSearch = remember { mutableStateOf(false) }
    val profileAcquisition = remember { mutableStateOf<ProfileAcquisitionClient.GetResponse?>(null) }
    val acquisitionSavingSurface = remember { mutableStateOf<String?>(null) }
    val acquisitionCompletedSurfaces = remember { mutableStateOf(emptySet<String>()) }
    // Kept as a plain set, so recording an impression here does not recompose. It lasts only as
    // long as this composition.
    val acquisitionReportedImpressions = remember { mutableSetOf<String>() }
    // homeOnboardingHold below is derived from whether this job is still active. Setting or
    // finishing the job changes what Home and the ideas refresh see on the next composition.
    val onboardingPayoffHandOverJob = remember { mutableStateOf<Job?>(null) }
    val onboardingPayoffHandOverStarted = remember { mutableStateOf(false) }
    val onboardingPayoff = remember { mutableStateOf<HostMvpProfileClient.OnboardingPayoff?>(null) }
    val onboardingAutoEnterSettled = remember { mutableStateOf(false) }
    val isWelcomeMessageDismissed = remember { mutableStateOf(savedWelcomeMessageDismissed) }
    val personalizedOnly = remember { mutableStateOf(false) }
    val personalizedTaps = remember { mutableStateOf(0) }
    // The three focus requests are integer counters handed to ScaffoldContent. They are kept as
    // int state so that a change to any of them recomposes the screens that read it.
    val profileLocationFocusRequest = remember { mutableIntStateOf(0) }
    val profilePersonalDetailsFocusRequest = remember { mutableIntStateOf(0) }
    val profileDeleteAccountFocusRequest = remember { mutableIntStateOf(0) }
    val profileSavedScroll = remember { mutableStateOf(0) }
    val profileRestoreScroll = remember { mutableStateOf(0) }

    // --- Beta gate ---
    val betaGated = remember { mutableStateOf(false) }
    val betaCheckInFlight = remember { mutableStateOf(false) }
    // One of the keys of the beta-gate effect: increasing it asks the gate again on the same
    // screen with the same token.
    val betaRecheckToken = remember { mutableIntStateOf(0) }
    // Handed to the per-screen beta check below. The launch-time check uses a throwaway state
    // instead, so that check does not change this value.
    val betaEntranceAskedFor = remember { mutableStateOf<String?>(null) }
    val betaJoinState = remember { mutableStateOf(BetaWaitlistJoinState.Idle) }

    // --- Home ---
    val homeEvents = remember { mutableStateOf(emptyList<HostMvpProfileClient.HomeEvent>()) }
    // Starts true, before any poll has answered, and is handed to pollHomeEvents and
    // ScaffoldContent as a state.
    val homeEventsPending = remember { mutableStateOf(true) }
    val homeEventsForByOthersSeed = remember { mutableStateOf<List<SpotkaInvitationsClient.Match>?>(null) }
    // A plain HashMap kept by remember: writes to it never recompose, and it is shared by
    // reference with ScaffoldContent.
    val homeFavoriteGeneration = remember { HashMap<String, Int>() }
    // ScaffoldContent receives both this section state and its current .value: the state so it can
    // be written, and the value so a change recomposes the content.
    val homeInvitationsSection = remember {
        mutableStateOf(HomeSectionLoadState<SpotkaInvitationsClient.StateResponse>())
    }
    val homeInvitationsRetry = remember { mutableIntStateOf(0) }
    val homeCalendarSection = remember { mutableStateOf(HomeSectionLoadState<HomeNextPlan?>()) }
    val homeIdeasSection = remember { mutableStateOf(HomeSectionLoadState<List<HomeIdeaPreview>>()) }
    // One of the keys of the home-ideas effect: increasing it runs refreshHomeIdeas again while
    // Home is shown.
    val homeIdeasRetry = remember { mutableIntStateOf(0) }
    val myGatherings = remember { mutableStateOf(emptyList<MyGatheringsClient.Gathering>()) }

    // --- Badges, reloads, settings, diagnostics, reports ---
    val unreadMessageCount = remember { mutableStateOf(0) }
    val unreadMessagePreviews = remember { mutableStateOf(emptyList<MessagingClient.ConversationSummary>()) }
    // Starts equal to the initial screen. It is handed, together with screen, to the message-badge
    // refresh that runs on every screen change.
    val previousScreen = remember { mutableStateOf(initialScreen) }
    val tabReloadToken = remember { mutableIntStateOf(0) }
    val invitationsReloadToken = remember { mutableIntStateOf(0) }
    val tabRefreshInFlight = remember { mutableStateOf(false) }
    // Loaded by the activity from prefs once, at first composition. Together with the e-mail, its
    // value keys the audio location-sharing effect.
    val audioSettings = remember { mutableStateOf(activity.loadAudioSettings(prefs)) }
    // UNKNOWN until subtitleServerEffect writes a status, which happens when the screen or the
    // server URL changes.
    val serverStatus = remember { mutableStateOf(ServerStatus.UNKNOWN) }
    // Copied from the client once, at first composition. The server effect below writes this state
    // back into the client, so a URL changed in settings reaches the client on the next screen or
    // URL change.
    val serverUrl = remember { mutableStateOf(client.serverUrl) }
    val debugMode = remember { mutableStateOf(savedDebugMode) }
    val remoteDiagnosticsEnabled = remember { mutableStateOf(savedRemoteDiagnostics) }
    // Unlike the other diagnostics switches, this one is not restored from prefs: it starts false
    // each launch and is set by hydration, push commands or FCM registration.
    val remoteDiagnosticsAuthorized = remember { mutableStateOf(false) }
    val showInterviewPrompt = remember { mutableStateOf(savedShowInterviewPrompt) }
    val lastScreenJpeg = remember { mutableStateOf<ByteArray?>(null) }
    val reportCaptureLaunching = remember { mutableStateOf(false) }
    val reportSourceScreen = remember { mutableStateOf<String?>(null) }
    val reportProductUrl = remember { mutableStateOf<String?>(null) }
    val reportScreenContext = remember { mutableStateOf<String?>(null) }
    // When this session is non-null, the fast-capture overlay is drawn above the Scaffold.
    // Dismissing the overlay sets it back to null.
    val fastCaptureSession = remember { mutableStateOf<FastCaptureSession?>(null) }
    // A guard for the fast-capture button: while it is true, further taps do nothing.
    // runFastCapture receives this state along with the session.
    val fastCaptureLaunching = remember { mutableStateOf(false) }
    val mobileBuildsClient = remember { MobileBuildsClient() }
    val appUpdateDialogOpen = remember { mutableStateOf(false) }
    // A counter that marks which update action is current. Each check, download or dismiss
    // increases it, and the check and download functions are given both the generation they
    // started with and this state. For example, a check started as generation 1 is followed by a
    // dismiss, which makes the counter 2, so the result of generation 1 is dropped.
    val appUpdateGeneration = remember { mutableStateOf(0L) }
    val appUpdateState = remember { mutableStateOf<AppUpdateUiState>(AppUpdateUiState.Checking) }
    val appUpdateApkFile = remember { mutableStateOf<File?>(null) }
    val pendingInstallRelease = remember { mutableStateOf<AppUpdateLogic.ReleaseCandidate?>(null) }
    // Starts from the launch flag and becomes false when either answer is given on the consent
    // card. The legal notice card also reads it.
    val consentPending = remember { mutableStateOf(showAnalyticsConsentAtLaunch) }
    val calendarUpcomingIds = CalendarJoinedBus.upcomingIds.collectAsState()
    // Keyed on the e-mail, so when the account's e-mail changes the remembered set is thrown away
    // and read again from that e-mail's own prefs key. Seen joins therefore stay separate for each
    // account.
    val calendarSeenIds = remember(userEmail.value) {
        mutableStateOf(
            prefs.getStringSet(CalendarJoinedBus.seenPrefsKey(userEmail.value), emptySet()).orEmpty().toSet()
        )
    }

    // Reading screen.value here makes this body recompose on every navigation. Lambdas built in
    // this composition, such as onSettingsClick or the report and fast-capture handlers, capture
    // this value rather than reading the state later.
    val currentScreen = screen.value
    // Depends only on the name, not on a token: a blank name counts as signed out even when a
    // token is stored.
    val signedIn = userName.value.isNotBlank()
    // Home waits while the hand-over to the onboarding payoff is still loading its data.
    val homeOnboardingHold = onboardingPayoffHandOverJob.value?.isActive == true

    // --- Session start, sign-in from the launch intent, push commands ---
    LaunchedEffect(Unit) {
        // This effect runs once, with signedIn as it was at first composition. So only a session
        // that already exists at launch is restored here; later sign-ins go through the link and
        // test sign-in effects below.
        if (signedIn) {
            // Called first, in this coroutine, before the beta check is launched and the profile
            // is hydrated. It receives the states themselves, not their values, so it can rewrite
            // the token, the name and the screen.
            sessionRestore(
                prefs, activity, appAuthToken, googleIdToken, userName, isStaff, sessionClient,
                freshSignInRequested, appLanguageAccountGen, appLanguageSavesInFlight, client,
                activeInterviewLanguageSaveSeq, interviewLanguageSaving, interviewLanguagePending,
                interviewLanguageConfirmed, interviewLanguageSeq, appLanguagePickedLocally, userEmail,
                userPhoto, serverFirstNameCheck, ideasAcquisitionDone, pendingIdeasInterestsSearch,
                profileStrengthPct, activitiesReadiness, homeEvents, homeEventsForByOthersSeed,
                onboardingPayoffHandOverJob, onboardingPayoffHandOverStarted, onboardingPayoff,
                profileAcquisition, acquisitionSavingSurface, acquisitionCompletedSurfaces,
                showActivitiesChip, abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice, screen,
            )
            // No sign-in asked the beta gate for a restored session, and entering Home asks nothing:
            // it is asked once here, as any other screen would, beside the profile pull below.
            launch {
                // Launched as a child coroutine so the gate check runs alongside
                // hydrateSignedInProfile instead of waiting for it. Screen.Settings stands for a
                // non-Home screen, and a fresh state in place of betaEntranceAskedFor keeps this
                // check from recording an entrance.
                betaGateCheck(
                    Screen.Settings, appAuthToken, betaRecheckToken, betaGated, mutableStateOf(null),
                    betaCheckInFlight, language,
                )
            }
            // Then the account's server profile fills in name, email, photo, languages and switches.
            hydrateSignedInProfile(
                interviewLanguageSeq, interviewLanguageSaving, interviewLanguagePending, appLanguageSavesInFlight,
                prefs, appScope, { appAuthToken.value }, sessionClient, { personalizedTaps.value }, profileSyncClient,
                { googleIdToken.value }, { userEmail.value }, { check -> check?.let { serverFirstNameCheck.value = it } },
                { interviewLanguageConfirmed.value = it }, { interviewLanguage.value }, { interviewLanguage.value = it },
                { appLanguagePickedLocally.value = it }, { appLanguagePickedLocally.value }, { language.value = it },
                { language.value }, { copyStrings.value = it }, appLanguageAccountGen, appLanguageSaveMutex,
                { personalizedOnly.value }, { personalizedOnly.value = it }, { debugMode.value }, { debugMode.value = it },
                { remoteDiagnosticsEnabled.value }, { remoteDiagnosticsEnabled.value = it },
                { remoteDiagnosticsAuthorized.value = it }, { name -> name?.let { userName.value = it } },
                { email -> email?.let { userEmail.value = it } }, { photo -> userPhoto.value = photo.orEmpty() },
            )
        }
    }
    // Keyed on the link value read during composition: the effect runs on first composition with
    // the current value, including none, and runs again each time recomposition sees a different
    // link. The buffered signed-out route is passed in as well, so a sign-in through the link can
    // take it over.
    LaunchedEffect(activity.pendingEmailAuthLink) {
        verifyEmailAuthLink(
            activity.pendingEmailAuthLink, activity, sessionClient, showAlert, copyStrings,
            loginHistoryPrefs, language, prefs, client, appScope, hasAuthenticatedBefore,
            interviewLanguage, userEmail, userName, userPhoto, googleIdToken, appAuthToken,
            freshSignInRequested, sessionExpiredNotice, hasCompletedInterview, profileCompleteness,
            profileShouldExtend, profileCompletionUserPrompt, profileCompletionSegments,
            appLanguagePickedLocally, appLanguageAccountGen, appLanguageSavesInFlight,
            appLanguageSaveMutex, profileSyncClient, isStaff, isWelcomeMessageDismissed, screen,
            pendingSignedOutAppRoute,
        )
    }
    // Follows the same pattern as the link effect, keyed on the pending test refresh token. It
    // gets the same sign-in states, but not the signed-out route buffer.
    LaunchedEffect(activity.pendingTestRefreshToken) {
        completeTestSignIn(
            activity.pendingTestRefreshToken, sessionClient, activity, language, loginHistoryPrefs,
            prefs, client, appScope, hasAuthenticatedBefore, interviewLanguage, copyStrings,
            userEmail, userName, userPhoto, googleIdToken, appAuthToken, freshSignInRequested,
            sessionExpiredNotice, hasCompletedInterview, profileCompleteness, profileShouldExtend,
            profileCompletionUserPrompt, profileCompletionSegments, appLanguagePickedLocally,
            appLanguageAccountGen, appLanguageSavesInFlight, appLanguageSaveMutex, profileSyncClient,
            isStaff, isWelcomeMessageDismissed, screen,
        )
    }
    LaunchedEffect(Unit) {
        // Runs once for the life of this composition. It receives states rather than values, so
        // each command is handled against the current name, token, screen and switches when it
        // arrives. For example, a push that arrives while the name is blank can go to the
        // signed-out buffers.
        activity.collectPushCommands(
            appScope = appScope,
            userNameState = userName,
            pendingSignedOutAppRouteState = pendingSignedOutAppRoute,
            pendingSignedOutPushScreenState = pendingSignedOutPushScreen,
            pendingSignedOutEventFeedbackState = pendingSignedOutEventFeedback,
            appAuthTokenState = appAuthToken,
            remoteDiagnosticsEnabledState = remoteDiagnosticsEnabled,
            debugModeState = debugMode,
            remoteDiagnosticsAuthorizedState = remoteDiagnosticsAuthorized,
            deviceInstanceId = deviceInstanceId,
            screenState = screen,
            showAlert = showAlert,
            isStaffState = isStaff,
            eventFeedbackTargetState = eventFeedbackTarget,
        )
    }

    // --- Signed-out buffers: kept in prefs, handed to the screen once a user name is known ---
    LaunchedEffect(pendingSignedOutAppRoute.value) {
        // Runs each time the buffered route changes, including when it becomes null after it has
        // been handed over, so prefs follows the buffer.
        writeSignedOutRoute(prefs, pendingSignedOutAppRoute)
    }
    LaunchedEffect(userName.value, pendingSignedOutAppRoute.value, pendingSignedOutPushScreen.value, currentScreen) {
        // A sign-in sets the name before it picks the first screen (Home or onboarding): the
        // buffers wait until Login is left, so that pick can't replace the buffered screen.
        if (currentScreen is Screen.Login) return@LaunchedEffect
        // The route buffer is handled before the push buffer, and pendingSignedOutPushEffect also
        // receives the route state. Both run again whenever the name, either buffer or the screen
        // changes.
        pendingSignedOutRouteEffect(userName, pendingSignedOutAppRoute, screen)
        pendingSignedOutPushEffect(
            userName, pendingSignedOutAppRoute, pendingSignedOutPushScreen,
            pendingSignedOutEventFeedback, eventFeedbackTarget, screen,
        )
    }

    // --- Launch route and the home reset after a long background period ---
    LaunchedEffect(currentScreen, userName.value) {
        // Runs again each time the screen or the name changes, so the activity's launch route
        // follows the current navigation.
        updateLaunchRoute(currentScreen, activity, userName)
    }
    DisposableEffect(activity) {
        // Each ON_START copies the pending home-reset generation into homeResetToken, and none
        // becomes -1. Changing that token restarts the reset effect below.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                homeResetToken.longValue = activity.launchNavigationState.pendingHomeResetGeneration ?: -1L
            }
        }
        // The observer is added when the effect enters the composition. ObserverDisposer supplies
        // the effect's dispose result.
        activity.lifecycle.addObserver(observer)
        ObserverDisposer(activity, observer)
    }
    LaunchedEffect(homeResetToken.longValue, userName.value) {
        // Runs again when the reset token or the name changes. It is handed the token state and
        // the back stack, so it can reset the navigation to Home and read the token that triggered
        // it.
        resetHomeRoute(activity, homeResetToken, userName, screen, secondaryBackStack)
    }

    // --- Analytics and performance marks for each screen ---
    LaunchedEffect(currentScreen) {
        // ScreenAnalyticsAction is built for the new screen and invoked with this effect's
        // coroutine scope, once for each screen change.
        ScreenAnalyticsAction(currentScreen)(this)
    }
    LaunchedEffect(currentScreen, appAuthToken.value, userName.value) {
        // Both marks run again when the screen, the token or the name changes, so a token that
        // arrives after the first screen can still record the cold-start mark.
        markColdStartIfSignedIn(currentScreen, appAuthToken)
        markColdStartForScreen(currentScreen, userName, appAuthToken)
    }

    // --- Background work while the app is open ---
    LaunchedEffect(appAuthToken.value) {
        // Restarts for each token value, so usage is observed under the current token, and a
        // change of token cancels the previous observation.
        observeForegroundUsage(activity, appAuthToken)
    }
    LaunchedEffect(Unit) {
        refreshBrandPresentation()
    }
    DisposableEffect(activity) {
        // The launch refresh above covers the first start; each later return to the foreground
        // refreshes the brand again.
        var firstStart = true
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                // firstStart lives in this effect. If the activity key changes, the effect runs
                // again and the first start is skipped again.
                if (firstStart) firstStart = false else appScope.launch { refreshBrandOnObserve() }
            }
        }
        activity.lifecycle.addObserver(observer)
        BrandObserverDisposer(activity, observer)
    }
    LaunchedEffect(appAuthToken.value, language.value) {
        // Restarts when the token or the UI language changes, so a new language gets its copy
        // fetched without waiting for the next period. It gets the same session-holder set as
        // sessionRestore and the token refresher, plus language and copyStrings to write.
        refreshMobileCopyPeriodically(
            copyRegistryClient, prefs, activity, appAuthToken, googleIdToken, userName, isStaff,
            sessionClient, freshSignInRequested, appLanguageAccountGen, appLanguageSavesInFlight,
            client, activeInterviewLanguageSaveSeq, interviewLanguageSaving, interviewLanguagePending,
            interviewLanguageConfirmed, interviewLanguageSeq, appLanguagePickedLocally, userEmail,
            userPhoto, serverFirstNameCheck, ideasAcquisitionDone, pendingIdeasInterestsSearch,
            profileStrengthPct, activitiesReadiness, homeEvents, homeEventsForByOthersSeed,
            onboardingPayoffHandOverJob, onboardingPayoffHandOverStarted, onboardingPayoff,
            profileAcquisition, acquisitionSavingSurface, acquisitionCompletedSurfaces,
            showActivitiesChip, abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice, screen,
            language, copyStrings,
        )
    }
    LaunchedEffect(appAuthToken.value) {
        // A build without a Firebase configuration (no google-services app id) starts no
        // FirebaseApp, so there is no FCM token to register.
        if (appAuthToken.value.isNotBlank() && FirebaseApp.getApps(activity).isNotEmpty()) {
            // Runs once for each non-blank token value. A new token after sign-in or a refresh
            // starts registration again with the current switches.
            activity.startFcmRegistration(
                devicePrefs, appAuthToken, deviceInstanceId, remoteDiagnosticsEnabled, debugMode,
                language, remoteDiagnosticsAuthorized,
            )
        }
    }
    LaunchedEffect(currentScreen, appAuthToken.value, betaRecheckToken.intValue) {
        // Runs again for each screen, each token and each increase of betaRecheckToken. It records
        // the entrance it was asked for in betaEntranceAskedFor.
        betaGateCheck(
            currentScreen, appAuthToken, betaRecheckToken, betaGated, betaEntranceAskedFor,
            betaCheckInFlight, language,
        )
    }
    LaunchedEffect(currentScreen, appAuthToken.value) {
        // Runs on each screen or token change. It gets both previousScreen and screen, so it can
        // compare where navigation came from, and it updates the unread previews and the unread
        // count.
        refreshMessageBadgeOnScreenChange(
            previousScreen, screen, appAuthToken, messagingClient, activity, language,
            unreadMessagePreviews, unreadMessageCount,
        )
    }
    LaunchedEffect(appAuthToken.value) {
        val token = appAuthToken.value
        // The poll runs only while a token is present. A new token restarts it, and a blank token
        // leaves no poll running.
        if (token.isNotBlank()) pollCalendarJoinedBadge(token, calendarClient, homeCalendarSection)
    }
    LaunchedEffect(Unit) {
        // Runs once. It receives the token state, not a value, so each refresh request uses the
        // token current at that moment.
        collectCalendarRefreshRequests(appAuthToken, calendarClient, homeCalendarSection)
    }
    // Opening the calendar marks its upcoming joins as seen, which clears the nav badge.
    LaunchedEffect(currentScreen is Screen.Calendar, calendarUpcomingIds.value, userEmail.value) {
        // Adds the upcoming joins to the seen set and stores the union under this e-mail's key.
        // For example, seen {a} with upcoming {a, b} stores {a, b}. Because the effect is keyed on
        // whether the screen is Calendar, moving between Calendar screens does not run it again.
        if (currentScreen is Screen.Calendar && calendarUpcomingIds.value.isNotEmpty()) {
            val seen = calendarSeenIds.value + calendarUpcomingIds.value
            calendarSeenIds.value = seen
            prefs.edit().putStringSet(CalendarJoinedBus.seenPrefsKey(userEmail.value), seen).apply()
        }
    }
    LaunchedEffect(appAuthToken.value) {
        // Restarts for each token value, and the new poll replaces the old one. homeEventsPending
        // is handed in so the poll can say when its first answer has arrived.
        pollHomeEvents(homeEventsPending, screen, appAuthToken, language, homeEvents)
    }
    LaunchedEffect(currentScreen is Screen.Home, homeOnboardingHold, appAuthToken.value, homeIdeasRetry.intValue) {
        // Keyed on whether Home is shown rather than on the screen itself, so a change between two
        // non-Home screens does not refresh the ideas. A retry, a new token or the end of the
        // onboarding hold does.
        refreshHomeIdeas(homeOnboardingHold, screen, appAuthToken, homeIdeasSection)
    }
    // The acquisition card's question: fetched each time Home opens with a token.
    LaunchedEffect(currentScreen is Screen.Home, appAuthToken.value) {
        val token = appAuthToken.value
        // Returns early unless Home is shown with a token. A result that is not Ok leaves the
        // previous acquisition value in place.
        if (currentScreen !is Screen.Home || token.isBlank()) return@LaunchedEffect
        (profileAcquisitionFetch(token) as? ProfileAcquisitionClient.Result.Ok)?.let { profileAcquisition.value = it.data }
    }
    LaunchedEffect(activitiesChipPollKey.value, appAuthToken.value) {
        // Restarts when the poll key or the token changes. The readiness result and the chip flag
        // are written back through the states it is given.
        pollActivitiesChip(activitiesChipPollKey, appAuthToken, language, activitiesReadiness, showActivitiesChip)
    }
    LaunchedEffect(userEmail.value, audioSettings.value) {
        // Runs again when the e-mail or the audio settings change, and reads both through their
        // states.
        audioLocationSharingEffect(userEmail, audioSettings)
    }
    LaunchedEffect(currentScreen, serverUrl.value) {
        // The URL is copied into the client before the status check, so subtitleServerEffect
        // checks the server that is currently chosen.
        client.serverUrl = serverUrl.value
        subtitleServerEffect(currentScreen, client, serverStatus)
    }
    LaunchedEffect(googleIdToken.value) {
        // Runs again each time the Google ID token changes, so the subtitle client always holds
        // the current one.
        setSubtitleIdToken(client, googleIdToken)
    }
    // Keyed on the remembered client, so the dispose result is tied to this client's lifetime in
    // the composition.
    DisposableEffect(client) {
        SubtitleClientDisposer(client)
    }

    // --- Top bar actions, shared by every screen's own top bar ---
    val topBarActions = SponicaTopBarActions(
        userName = userName.value,
        userEmail = userEmail.value,
        userPhoto = userPhoto.value.takeIf { it.isNotBlank() },
        language = language.value,
        copyStrings = copyStrings.value,
        onLanguageChanged = { lang ->
            appLanguagePickedLocally.value = true
            language.value = lang
            copyStrings.value = brandMobileStrings(
                CopyRegistryStore.loadMobileStrings(prefs, lang.code), "Spotka", "spotka",
            )
            persistPreferredLanguage(
                prefs, appLanguagePickedLocally, appLanguageAccountGen, appLanguageSavesInFlight, appScope,
                appAuthToken, appLanguageSaveMutex, profileSyncClient, lang, explicitPick = true,
            )
        },
        onProfileClick = {
            secondaryBackStack.value = emptyList()
            screen.value = Screen.Profile
        },
        onSettingsClick = {
            secondaryBackStack.value = secondaryBackStack.value + currentScreen
            screen.value = Screen.Settings
        },
        onLogout = {
            secondaryBackStack.value = emptyList()
            signOut(
                prefs, appScope, deviceInstanceId, appAuthToken, googleIdToken, userName, userEmail,
                userPhoto, isStaff, sessionExpiredNotice, screen, FirebaseApp.getApps(activity).isNotEmpty(),
            )
        },
        isStaff = isStaff.value,
        onInterviewTestClick = { screen.value = Screen.PreInterview(entryPoint = "menu_interview_test") },
        onFernClick = {
            secondaryBackStack.value = emptyList()
            screen.value = Screen.MessageThread(conversationId = null, kind = "fern", title = "Fern")
        },
        onFastCaptureClick = {
            if (!fastCaptureLaunching.value) {
                // The flag is set before the coroutine starts, so a second tap during this frame
                // is already turned away. The current screen's analytics name, share URL and
                // context are captured as they were at this composition.
                fastCaptureLaunching.value = true
                appScope.launch {
                    // runFastCapture gets the session and launching states, so it can show the
                    // overlay by setting a session and end the launch.
                    runFastCapture(
                        activity,
                        currentScreen.analyticsName(),
                        currentScreen.productUrl().orEmpty(),
                        currentScreen.screenContext().orEmpty(),
                        fastCaptureSession,
                        fastCaptureLaunching,
                    )
                }
            }
        },
        showCheckForUpdate = true,
        onCheckForUpdateClick = {
            val generation = appUpdateGeneration.value + 1
            appUpdateGeneration.value = generation
            appUpdateState.value = AppUpdateUiState.Checking
            appUpdateDialogOpen.value = true
            appScope.launch {
                // The check gets the generation it started with and the live counter. If a dismiss
                // or a download has increased the counter in the meantime, its result is not
                // applied.
                checkAndroidAppUpdate(generation, mobileBuildsClient, appUpdateGeneration, appUpdateState, copyStrings)
            }
        },
        onMessagesClick = {
            secondaryBackStack.value = emptyList()
            screen.value = Screen.Conversations
        },
        unreadCount = unreadMessageCount.value,
        onReportBugClick = {
            openReportForm(Screen.ReportBug, currentScreen, appScope, activity, lastScreenJpeg, screen,
                secondaryBackStack, reportCaptureLaunching, reportSourceScreen, reportProductUrl, reportScreenContext)
        },
        onRequestFeatureClick = {
            openReportForm(Screen.FeatureRequest, currentScreen, appScope, activity, lastScreenJpeg, screen,
                secondaryBackStack, reportCaptureLaunching, reportSourceScreen, reportProductUrl, reportScreenContext)
        },
        onHomeClick = {
            secondaryBackStack.value = emptyList()
            screen.value = Screen.Home
        },
    )

    // The bar is shown to a signed-in member on every screen except Login, the onboarding payoff
    // and the beta waitlist.
    val siblingBottomBarVisible = signedIn &&
        currentScreen !is Screen.Login &&
        currentScreen !is Screen.OnboardingPayoff &&
        !betaGated.value

    // A Box is used so that the consent card, the legal notice, the fast-capture overlay and the
    // update dialog are drawn after the Scaffold, and therefore on top of it.
    Box(modifier = Modifier.fillMaxSize()) {
        // The bottom bar and the content both receive the same screen and back-stack states, so
        // navigating from either one updates the other on the next composition.
        Scaffold(
            bottomBar = {
                BottomBarContent(
                    currentScreen = currentScreen,
                    siblingBottomBarVisible = siblingBottomBarVisible,
                    topBarActions = topBarActions,
                    lastBottomTab = lastBottomTab,
                    copyStrings = copyStrings,
                    unreadMessageCount = unreadMessageCount,
                    calendarUpcomingIds = calendarUpcomingIds,
                    calendarSeenIds = calendarSeenIds,
                    lastScreenJpeg = lastScreenJpeg,
                    pendingIdeasAutoSearch = pendingIdeasAutoSearch,
                    invitationsReloadToken = invitationsReloadToken,
                    screen = screen,
                    secondaryBackStack = secondaryBackStack,
                )
            },
            // ScaffoldContent is called from a lambda rather than passed itself: its composable
            // invoke is reached only through a direct call.
            content = { scaffoldPadding ->
                ScaffoldContent(
                    currentScreen = currentScreen,
                    appScope = appScope,
                    prefs = prefs,
                    activity = activity,
                    sessionClient = sessionClient,
                    appLanguageAccountGen = appLanguageAccountGen,
                    appLanguageSavesInFlight = appLanguageSavesInFlight,
                    client = client,
                    abandonedInterviewLanguageSaveSeqs = abandonedInterviewLanguageSaveSeqs,
                    copyRegistryClient = copyRegistryClient,
                    tabRefreshInFlight = tabRefreshInFlight,
                    appAuthToken = appAuthToken,
                    googleIdToken = googleIdToken,
                    userName = userName,
                    isStaff = isStaff,
                    freshSignInRequested = freshSignInRequested,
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
                    sessionExpiredNotice = sessionExpiredNotice,
                    screen = screen,
                    language = language,
                    copyStrings = copyStrings,
                    tabReloadToken = tabReloadToken,
                    betaJoinState = betaJoinState,
                    deviceInstanceId = deviceInstanceId,
                    onboardingAutoEnterSettled = onboardingAutoEnterSettled,
                    loginHistoryPrefs = loginHistoryPrefs,
                    appLanguageSaveMutex = appLanguageSaveMutex,
                    profileSyncClient = profileSyncClient,
                    pendingOtpLogin = pendingOtpLogin,
                    homeOnboardingHold = homeOnboardingHold,
                    homeFavoriteGeneration = homeFavoriteGeneration,
                    homeSlotState = homeInvitationsSection.value.value,
                    homeNextPlan = homeCalendarSection.value.value,
                    homeInvitationsSection = homeInvitationsSection,
                    homeInvitationsRetry = homeInvitationsRetry,
                    homeCalendarSection = homeCalendarSection,
                    calendarClient = calendarClient,
                    homeIdeasSection = homeIdeasSection,
                    homeIdeasRetry = homeIdeasRetry,
                    homeIdeas = homeIdeasSection.value.value,
                    showAlert = showAlert,
                    acquisitionReportedImpressions = acquisitionReportedImpressions,
                    topBarActions = topBarActions,
                    interviewInfoClient = interviewInfoClient,
                    devMgr = devMgr,
                    homeEventsPending = homeEventsPending,
                    siblingBottomBarVisible = siblingBottomBarVisible,
                    betaGated = betaGated,
                    betaCheckInFlight = betaCheckInFlight,
                    betaRecheckToken = betaRecheckToken,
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
                    lastBottomTab = lastBottomTab,
                    lastScreenJpeg = lastScreenJpeg,
                    hasAuthenticatedBefore = hasAuthenticatedBefore,
                    interviewLanguage = interviewLanguage,
                    myGatherings = myGatherings,
                    serverStatus = serverStatus,
                    unreadMessageCount = unreadMessageCount,
                    unreadMessagePreviews = unreadMessagePreviews,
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
                    reportSourceScreen = reportSourceScreen,
                    reportProductUrl = reportProductUrl,
                    reportScreenContext = reportScreenContext,
                    devices = devices,
                    selectedDevice = selectedDevice,
                    serverUrl = serverUrl,
                    showInterviewPrompt = showInterviewPrompt,
                    interviewLanguageSyncFailed = interviewLanguageSyncFailed,
                    reportCaptureLaunching = reportCaptureLaunching,
                    profileDeleteAccountFocusRequest = profileDeleteAccountFocusRequest,
                    activitiesChipPollKey = activitiesChipPollKey,
                )(scaffoldPadding)
            },
        )

        // The consent card asks once; either answer is stored by Analytics and hides the card.
        if (consentPending.value) {
            // Composed only while consent is pending. Either button stores the answer through
            // Analytics and then clears the flag, which removes the card on the next composition.
            AnalyticsConsentCard(
                copyStrings = copyStrings.value,
                onAccept = {
                    Analytics.setConsent(activity, true)
                    consentPending.value = false
                },
                onDecline = {
                    Analytics.setConsent(activity, false)
                    consentPending.value = false
                },
            )
        }
        // Always composed. It gets a member id only when signed in, so signed-out users have none,
        // and it is told about Login, the beta gate, pending consent and the bottom bar so it can
        // place or hold itself. The keyboard flag is always passed as false here.
        LegalRevisionNoticeCard(
            copyStrings = copyStrings.value,
            memberId = userEmail.value.takeIf { signedIn },
            onLoginScreen = currentScreen is Screen.Login,
            betaGated = betaGated.value,
            consentPending = consentPending.value,
            scripted = legalNoticeScripted,
            keyboardVisible = false,
            aboveBottomBar = siblingBottomBarVisible,
        )
        // The overlay works from the session's own captured screenshot and source fields, not from
        // the current screen. refreshAuthToken builds the refresher from the shared session states
        // and invokes it each time it is called.
        fastCaptureSession.value?.let { session ->
            FastCaptureOverlay(
                screenshotJpeg = session.screenshotJpeg,
                sourceScreen = session.sourceScreen,
                productUrl = session.productUrl,
                screenContext = session.screenContext,
                locale = language.value.code,
                authToken = appAuthToken.value.takeIf { it.isNotBlank() },
                copyStrings = copyStrings.value,
                debugMode = debugMode.value,
                refreshAuthToken = {
                    AppAuthTokenRefresher(
                        prefs, activity, appAuthToken, googleIdToken, userName, isStaff, sessionClient,
                        freshSignInRequested, appLanguageAccountGen, appLanguageSavesInFlight, client,
                        activeInterviewLanguageSaveSeq, interviewLanguageSaving, interviewLanguagePending,
                        interviewLanguageConfirmed, interviewLanguageSeq, appLanguagePickedLocally, userEmail,
                        userPhoto, serverFirstNameCheck, ideasAcquisitionDone, pendingIdeasInterestsSearch,
                        profileStrengthPct, activitiesReadiness, homeEvents, homeEventsForByOthersSeed,
                        onboardingPayoffHandOverJob, onboardingPayoffHandOverStarted, onboardingPayoff,
                        profileAcquisition, acquisitionSavingSurface, acquisitionCompletedSurfaces,
                        showActivitiesChip, abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice, screen,
                    )()
                },
                onDismiss = { fastCaptureSession.value = null },
            )
        }
        // The dialog shows whatever state the latest check or download has written. Closing it
        // increases the generation before it hides, as the existing comment notes.
        if (appUpdateDialogOpen.value) {
            AppUpdateDialog(
                state = appUpdateState.value,
                copyStrings = copyStrings.value,
                onDownload = { release ->
                    val generation = appUpdateGeneration.value + 1
                    appUpdateGeneration.value = generation
                    appScope.launch {
                        // The download uses the generation it started with. It can set the APK
                        // file, which onInstall hands to the installer, and the pending release.
                        downloadAndInstallApk(
                            activity, release, generation, appUpdateGeneration, appUpdateState,
                            appUpdateApkFile, pendingInstallRelease, copyStrings,
                        )
                    }
                },
                onInstall = { appUpdateApkFile.value?.let { AppUpdateInstaller.install(activity, it) } },
                onDismiss = {
                    // A newer generation drops whatever the closed dialog's check or download returns.
                    appUpdateGeneration.value += 1
                    appUpdateDialogOpen.value = false
                },
            )
        }
    }
}

/**
 * Opens the bug report or feature request form for [current]: the source screen, its share URL
 * and its context are noted for the form, then openReporter captures the window and moves to
 * [target]. A second tap while a capture is launching is ignored.
 */
private fun openReportForm(
    target: Screen,
    current: Screen,
    appScope: kotlinx.coroutines.CoroutineScope,
    activity: MainActivity,
    lastScreenJpeg: MutableState<ByteArray?>,
    screen: MutableState<Screen>,
    secondaryBackStack: MutableState<List<Screen>>,
    reportCaptureLaunching: MutableState<Boolean>,
    reportSourceScreen: MutableState<String?>,
    reportProductUrl: MutableState<String?>,
    reportScreenContext: MutableState<String?>,
) {
    // While an earlier capture is still launching, further taps return here without doing
    // anything. The flag is set before the coroutine starts.
    if (reportCaptureLaunching.value) return
    reportCaptureLaunching.value = true
    // When the form is opened from one of the report forms, the source fields are kept from the
    // earlier screen. For example, if Report bug is opened from Home and then Request feature from
    // that form, the source stays Home.
    if (current !is Screen.ReportBug && current !is Screen.FeatureRequest) {
        reportSourceScreen.value = current.analyticsName()
        reportProductUrl.value = current.productUrl()
        reportScreenContext.value = current.screenContext()
    }
    appScope.launch {
        // Runs in the body's scope, so leaving the composition cancels the capture.
        // reportCaptureLaunching is handed on with the other states, and until it is false again
        // the guard above turns away further taps.
        openReporter(180L, activity, target, lastScreenJpeg, screen, secondaryBackStack, reportCaptureLaunching)
    }
}
