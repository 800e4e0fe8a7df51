/*
 * The body of the Scaffold: one `when` over the current Screen that opens its composable. Every
 * destination gets the same top bar actions and, where it talks to the backend, the current app
 * auth token and a refresh callback that runs refreshAppAuthToken over the shared session state.
 * Moves between screens only write the shared holders: a forward move pushes the current screen on
 * secondaryBackStack, and back pops it (or returns Home when the stack is empty). Callbacks that
 * need the whole session (acquisition answers, favourites, interviews, password) are bound here to
 * the root-package functions that take it. While the beta gate holds a signed-in member, the
 * waitlist replaces every screen but Login.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.peldanor.sponic.audio.AudioDeviceManager
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.AudioDevice
import com.peldanor.sponic.model.AudioSettings
import com.peldanor.sponic.model.BetaWaitlistJoin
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
import com.peldanor.sponic.network.ReportKind
import com.peldanor.sponic.network.SpotkaCalendarClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SubtitleClient
import com.peldanor.sponic.ui.components.BottomTab
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.screens.ActiveScreen
import com.peldanor.sponic.ui.screens.BetaWaitlistScreen
import com.peldanor.sponic.ui.screens.CalendarScreen
import com.peldanor.sponic.ui.screens.ConSimVoiceScreen
import com.peldanor.sponic.ui.screens.ConversationsScreen
import com.peldanor.sponic.ui.screens.EventFeedbackTarget
import com.peldanor.sponic.ui.screens.HomeIdeaPreview
import com.peldanor.sponic.ui.screens.HomeNextPlan
import com.peldanor.sponic.ui.screens.HomeScreen
import com.peldanor.sponic.ui.screens.InvitationAssistScreen
import com.peldanor.sponic.ui.screens.InvitationsScreen
import com.peldanor.sponic.ui.screens.LAST_LOGIN_METHOD_KEY
import com.peldanor.sponic.ui.screens.LibraryScreen
import com.peldanor.sponic.ui.screens.LobbyListScreen
import com.peldanor.sponic.ui.screens.LoginScreen
import com.peldanor.sponic.ui.screens.MediaScreen
import com.peldanor.sponic.ui.screens.MessageThreadScreen
import com.peldanor.sponic.ui.screens.MusicScreen
import com.peldanor.sponic.ui.screens.OnboardingPayoffScreen
import com.peldanor.sponic.ui.screens.PreInterviewScreen
import com.peldanor.sponic.ui.screens.ProfileFormState
import com.peldanor.sponic.ui.screens.ProfileScreen
import com.peldanor.sponic.ui.screens.RecordingsScreen
import com.peldanor.sponic.ui.screens.ReportBugScreen
import com.peldanor.sponic.ui.screens.ServerFirstNameCheck
import com.peldanor.sponic.ui.screens.SettingsScreen
import com.peldanor.sponic.ui.screens.TextInterviewScreen
import com.peldanor.sponic.ui.screens.TranscriptScreen
import com.peldanor.sponic.ui.screens.TranslationHistoryScreen
import com.peldanor.sponic.ui.screens.VoiceHostScreen
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Takes exactly what ScaffoldContent forwards. [currentScreen] is the value the Scaffold was built
 * for; [screen] is the holder every move writes.
 */
@Composable
internal fun ScaffoldBodyContent(
    currentScreen: Screen,
    betaJoinState: MutableState<BetaWaitlistJoinState>,
    appScope: CoroutineScope,
    prefs: SharedPreferences,
    activity: MainActivity,
    sessionClient: SupabaseSessionClient,
    appLanguageAccountGen: AtomicInteger,
    appLanguageSavesInFlight: AtomicInteger,
    client: SubtitleClient,
    abandonedInterviewLanguageSaveSeqs: MutableSet<Int>,
    deviceInstanceId: String,
    onboardingAutoEnterSettled: MutableState<Boolean>,
    loginHistoryPrefs: SharedPreferences,
    appLanguageSaveMutex: Mutex,
    profileSyncClient: ProfileSyncClient,
    pendingOtpLogin: PendingOtpLogin,
    homeOnboardingHold: Boolean,
    homeFavoriteGeneration: HashMap<String, Int>,
    homeSlotState: SpotkaInvitationsClient.StateResponse?,
    homeNextPlan: HomeNextPlan?,
    homeInvitationsSection: MutableState<HomeSectionLoadState<SpotkaInvitationsClient.StateResponse>>,
    homeInvitationsRetry: MutableIntState,
    homeCalendarSection: MutableState<HomeSectionLoadState<HomeNextPlan?>>,
    calendarClient: SpotkaCalendarClient,
    homeIdeasSection: MutableState<HomeSectionLoadState<List<HomeIdeaPreview>>>,
    homeIdeasRetry: MutableIntState,
    homeIdeas: List<HomeIdeaPreview>?,
    showAlert: DisappearingAlertController,
    acquisitionReportedImpressions: MutableSet<String>,
    topBarActions: SponicaTopBarActions,
    interviewInfoClient: DinnerProfileGetClient,
    devMgr: AudioDeviceManager,
    homeEventsPending: MutableState<Boolean>,
    siblingBottomBarVisible: Boolean,
    betaGated: MutableState<Boolean>,
    copyStrings: MutableState<Map<String, String>>,
    betaCheckInFlight: MutableState<Boolean>,
    userEmail: MutableState<String>,
    language: MutableState<Language>,
    betaRecheckToken: MutableIntState,
    appAuthToken: MutableState<String>,
    activeInterviewLanguageSaveSeq: MutableState<Int?>,
    interviewLanguageSaving: MutableState<Boolean>,
    interviewLanguagePending: MutableState<Language?>,
    interviewLanguageConfirmed: MutableState<Language?>,
    interviewLanguageSeq: MutableState<Int>,
    appLanguagePickedLocally: MutableState<Boolean>,
    userName: MutableState<String>,
    userPhoto: MutableState<String>,
    serverFirstNameCheck: MutableState<ServerFirstNameCheck>,
    googleIdToken: MutableState<String>,
    ideasAcquisitionDone: MutableState<Boolean>,
    pendingIdeasInterestsSearch: MutableState<Boolean>,
    profileStrengthPct: MutableState<Int?>,
    activitiesReadiness: MutableState<HostMvpProfileClient.ActivitiesBlock?>,
    homeEvents: MutableState<List<HostMvpProfileClient.HomeEvent>>,
    homeEventsForByOthersSeed: MutableState<List<SpotkaInvitationsClient.Match>?>,
    onboardingPayoffHandOverJob: MutableState<Job?>,
    onboardingPayoffHandOverStarted: MutableState<Boolean>,
    onboardingPayoff: MutableState<HostMvpProfileClient.OnboardingPayoff?>,
    profileAcquisition: MutableState<ProfileAcquisitionClient.GetResponse?>,
    acquisitionSavingSurface: MutableState<String?>,
    acquisitionCompletedSurfaces: MutableState<Set<String>>,
    showActivitiesChip: MutableState<Boolean>,
    freshSignInRequested: MutableState<Boolean>,
    sessionExpiredNotice: MutableState<Boolean>,
    isWelcomeMessageDismissed: MutableState<Boolean>,
    betaEntranceAskedFor: MutableState<String?>,
    hasCompletedInterview: MutableState<Boolean>,
    profileStatusAttempted: MutableState<Boolean>,
    profileCompleteness: MutableState<Int?>,
    profileShouldExtend: MutableState<Boolean>,
    profileCompletionUserPrompt: MutableState<String?>,
    profileCompletionSegments: MutableState<List<ProfileReflectionSegmentWire>>,
    debugMode: MutableState<Boolean>,
    personalizedOnly: MutableState<Boolean>,
    remoteDiagnosticsEnabled: MutableState<Boolean>,
    remoteDiagnosticsAuthorized: MutableState<Boolean>,
    isStaff: MutableState<Boolean>,
    lastBottomTab: MutableState<BottomTab>,
    lastScreenJpeg: MutableState<ByteArray?>,
    screen: MutableState<Screen>,
    hasAuthenticatedBefore: MutableState<Boolean>,
    interviewLanguage: MutableState<Language>,
    myGatherings: MutableState<List<MyGatheringsClient.Gathering>>,
    serverStatus: MutableState<ServerStatus>,
    unreadMessageCount: MutableState<Int>,
    unreadMessagePreviews: MutableState<List<MessagingClient.ConversationSummary>>,
    tabReloadToken: MutableIntState,
    invitationsReloadToken: MutableIntState,
    secondaryBackStack: MutableState<List<Screen>>,
    audioSettings: MutableState<AudioSettings>,
    pendingIdeasAutoSearch: MutableState<Boolean>,
    profileLocationFocusRequest: MutableIntState,
    profilePersonalDetailsFocusRequest: MutableIntState,
    personalizedTaps: MutableState<Int>,
    eventFeedbackTarget: MutableState<EventFeedbackTarget?>,
    profileSavedScroll: MutableState<Int>,
    profileRestoreScroll: MutableState<Int>,
    profileDeleteAccountFocusRequest: MutableIntState,
    reportSourceScreen: MutableState<String?>,
    reportProductUrl: MutableState<String?>,
    reportScreenContext: MutableState<String?>,
    devices: State<List<AudioDevice>>,
    selectedDevice: State<AudioDevice?>,
    serverUrl: MutableState<String>,
    showInterviewPrompt: MutableState<Boolean>,
    interviewLanguageSyncFailed: MutableState<Boolean>,
    reportCaptureLaunching: MutableState<Boolean>,
    activitiesChipPollKey: MutableState<Int>,
) {
    // Reading appAuthToken.value during composition subscribes this composable to the holder, so a
    // new token recomposes the body and every screen below receives it. A blank or whitespace-only
    // token becomes null, so screens get null rather than an empty string.
    val authToken = appAuthToken.value.takeIf { it.isNotBlank() }
    // Most backend screens receive this as their token refresh. Each call builds a new
    // AppAuthTokenRefresher over the shared session holders and invokes it with no arguments, so
    // no refresher is kept between calls. Each call therefore sees the holders as they are at that
    // moment. The nullable string it returns goes back to the calling screen unchanged. The lambda
    // itself is not remembered, so it is rebuilt on every recomposition.
    val refreshAuthToken: suspend () -> String? = {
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
    }
    // Forward move: the screen left behind is where back returns to.
    val navigate: (Screen) -> Unit = { target ->
        if (target != screen.value) {
            // The current screen is read and appended before screen is overwritten; swapping the
            // two lines would push the target instead. Example: on Home, navigate(Calendar) leaves
            // the stack as [Home] and shows Calendar, and navigate(Profile) then gives [Home,
            // Calendar]. A target equal to the current screen by equals is ignored, so repeating a
            // destination neither pushes a duplicate nor rewrites screen. A new list is assigned
            // rather than mutated, which is what makes the change observable.
            secondaryBackStack.value = secondaryBackStack.value + screen.value
            // The when below switches on currentScreen, not on this holder. The destination shown
            // therefore follows whatever value the caller passes in on its next composition.
            screen.value = target
        }
    }
    // Switch within the same place (tab, focus), without growing the back stack.
    val replace: (Screen) -> Unit = { target -> screen.value = target }
    // This is the shared onBack for nearly every destination and for the system back handler.
    // Example: on Profile with stack [Home, Calendar], it moves to Calendar and leaves [Home]. A
    // second call moves to Home and leaves []. On an empty stack it goes to Home, so a screen's
    // own back button still lands on Home when nothing was pushed.
    val goBack: () -> Unit = {
        val stack = secondaryBackStack.value
        if (stack.isNotEmpty()) {
            // dropLast returns a new list, so the holder gets a new value rather than an in-place
            // change. The popped entry is read from stack, the copy taken before this write.
            secondaryBackStack.value = stack.dropLast(1)
            // stack still holds the entry just dropped, so last() is the screen that the matching
            // navigate call pushed.
            screen.value = stack.last()
        } else {
            // With nothing pushed, back falls to Home rather than doing nothing; calling it while
            // already on Home writes Home again.
            screen.value = Screen.Home
        }
    }
    // The system back press is taken over only while the stack has entries, and then pops it the
    // same way a screen's back button does. With an empty stack the handler is disabled and the
    // press goes on to the next registered callback or to the activity's default handling. Back on
    // a top-level screen is therefore not turned into a move to Home.
    BackHandler(enabled = secondaryBackStack.value.isNotEmpty()) { goBack() }
    // Where the invitations list was scrolled to (first item, offset), for coming back to it.
    val invitationsListPosition = remember { mutableStateOf(0 to 0) }

    // --- Session-bound actions shared by several screens ---
    val onAcquisitionAction: (String, String, List<String>, String, List<String>) -> Unit =
        { action, attributeId, values, surface, rejected ->
            appScope.launch {
                // This is launched on appScope, so the save keeps running after the user leaves
                // the screen that asked for it. The five lambda arguments come in the order
                // action, attribute id, values, surface, rejected values, and go ahead of the
                // session holders. The callers below pass action as answer, skip or not_now, with
                // empty values and rejected lists for skip and not_now. copyStrings and
                // invitationsReloadToken follow the session state.
                submitAcquisitionAction(
                    showAlert, action, attributeId, values, surface, rejected,
                    prefs, activity, appAuthToken, googleIdToken, userName, isStaff, sessionClient,
                    freshSignInRequested, appLanguageAccountGen, appLanguageSavesInFlight, client,
                    activeInterviewLanguageSaveSeq, interviewLanguageSaving,
                    interviewLanguagePending, interviewLanguageConfirmed, interviewLanguageSeq,
                    appLanguagePickedLocally, userEmail, userPhoto, serverFirstNameCheck,
                    ideasAcquisitionDone, pendingIdeasInterestsSearch, profileStrengthPct,
                    activitiesReadiness, homeEvents, homeEventsForByOthersSeed,
                    onboardingPayoffHandOverJob, onboardingPayoffHandOverStarted, onboardingPayoff,
                    profileAcquisition, acquisitionSavingSurface, acquisitionCompletedSurfaces,
                    showActivitiesChip, abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice,
                    screen,
                    copyStrings, invitationsReloadToken,
                )
            }
        }
    // Reports an acquisition prompt as shown at most once per screen, for as long as the set keeps
    // the key. The key joins the current screen's analytics name and the prompt id with a colon.
    // The same prompt id shown on two different screens therefore gives two keys and two reports.
    // MutableSet.add returns false when the key is already present, and then nothing is launched.
    val onAcquisitionShown: (String) -> Unit = { id ->
        val key = "${currentScreen.analyticsName()}:$id"
        if (acquisitionReportedImpressions.add(key)) {
            // The key is added before the launch, on the calling thread. A second call for the
            // same key that arrives before this coroutine starts already finds the key in the set.
            appScope.launch {
                // Besides the id, the set and the exact key added above are passed on to the
                // report.
                reportAcquisitionShown(
                    acquisitionReportedImpressions, key, id,
                    prefs, activity, appAuthToken, googleIdToken, userName, isStaff, sessionClient,
                    freshSignInRequested, appLanguageAccountGen, appLanguageSavesInFlight, client,
                    activeInterviewLanguageSaveSeq, interviewLanguageSaving,
                    interviewLanguagePending, interviewLanguageConfirmed, interviewLanguageSeq,
                    appLanguagePickedLocally, userEmail, userPhoto, serverFirstNameCheck,
                    ideasAcquisitionDone, pendingIdeasInterestsSearch, profileStrengthPct,
                    activitiesReadiness, homeEvents, homeEventsForByOthersSeed,
                    onboardingPayoffHandOverJob, onboardingPayoffHandOverStarted, onboardingPayoff,
                    profileAcquisition, acquisitionSavingSurface, acquisitionCompletedSurfaces,
                    showActivitiesChip, abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice,
                    screen,
                )
            }
        }
    }
    // This is a suspend lambda, so screens call it from their own coroutines rather than appScope
    // and wait for the returned string. Each call builds a new PersistCustomInterestAction over
    // the shared holders and invokes it with the value. A null result reaches the screen as an
    // empty string through orEmpty. Home, Profile and OnboardingPayoff share this one callback.
    val onAddCustomInterest: suspend (String) -> String = { value ->
        PersistCustomInterestAction(
            prefs, copyStrings, appAuthToken, activity, googleIdToken, userName, isStaff, sessionClient,
            freshSignInRequested, appLanguageAccountGen, appLanguageSavesInFlight, client,
            activeInterviewLanguageSaveSeq, interviewLanguageSaving, interviewLanguagePending,
            interviewLanguageConfirmed, interviewLanguageSeq, appLanguagePickedLocally, userEmail,
            userPhoto, serverFirstNameCheck, ideasAcquisitionDone, pendingIdeasInterestsSearch,
            profileStrengthPct, activitiesReadiness, homeEvents, homeEventsForByOthersSeed,
            onboardingPayoffHandOverJob, onboardingPayoffHandOverStarted, onboardingPayoff,
            profileAcquisition, acquisitionSavingSurface, acquisitionCompletedSurfaces,
            showActivitiesChip, abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice, screen,
            tabReloadToken,
        )(value).orEmpty()
    }
    // This is handed to the Invitations screen. The interview start runs on appScope, so it is not
    // cancelled if that screen leaves composition while it runs.
    val onStartInterestsInterview: () -> Unit = {
        appScope.launch {
            // The interview info client and the language holder follow the session holders. The
            // holder is passed rather than its value, so the callee reads the language current
            // when it runs.
            startInterestsInterview(
                prefs, activity, appAuthToken, googleIdToken, userName, isStaff, sessionClient,
                freshSignInRequested, appLanguageAccountGen, appLanguageSavesInFlight, client,
                activeInterviewLanguageSaveSeq, interviewLanguageSaving, interviewLanguagePending,
                interviewLanguageConfirmed, interviewLanguageSeq, appLanguagePickedLocally,
                userEmail, userPhoto, serverFirstNameCheck, ideasAcquisitionDone,
                pendingIdeasInterestsSearch, profileStrengthPct, activitiesReadiness, homeEvents,
                homeEventsForByOthersSeed, onboardingPayoffHandOverJob,
                onboardingPayoffHandOverStarted, onboardingPayoff, profileAcquisition,
                acquisitionSavingSurface, acquisitionCompletedSurfaces, showActivitiesChip,
                abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice, screen,
                interviewInfoClient, language,
            )
        }
    }
    // TextInterview and VoiceHost both take this as onInterviewCompleted, so the hand-over after
    // an interview is the same whichever mode finished it. It launches on appScope, so leaving the
    // interview screen does not cancel it.
    val onInterviewCompleted: () -> Unit = {
        appScope.launch {
            // homeEventsPending goes last, after the session holders, as a holder. It is the same
            // holder whose value Home receives as homeEventsPending.
            handOverToOnboardingPayoff(
                prefs, activity, appAuthToken, googleIdToken, userName, isStaff, sessionClient,
                freshSignInRequested, appLanguageAccountGen, appLanguageSavesInFlight, client,
                activeInterviewLanguageSaveSeq, interviewLanguageSaving, interviewLanguagePending,
                interviewLanguageConfirmed, interviewLanguageSeq, appLanguagePickedLocally,
                userEmail, userPhoto, serverFirstNameCheck, ideasAcquisitionDone,
                pendingIdeasInterestsSearch, profileStrengthPct, activitiesReadiness, homeEvents,
                homeEventsForByOthersSeed, onboardingPayoffHandOverJob,
                onboardingPayoffHandOverStarted, onboardingPayoff, profileAcquisition,
                acquisitionSavingSurface, acquisitionCompletedSurfaces, showActivitiesChip,
                abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice, screen,
                homeEventsPending,
            )
        }
    }
    // changed is computed before the holder is written; after the write the comparison would
    // always be equal. The holder and the interview_lang preference are written on every call,
    // even when the pick is unchanged, but only a change queues a server save. Settings,
    // PreInterview and VoiceHost all route language picks through here.
    val onInterviewLanguageChanged: (Language) -> Unit = { lang ->
        val changed = lang != interviewLanguage.value
        interviewLanguage.value = lang
        prefs.edit().putString("interview_lang", lang.code).apply()
        // A changed pick is queued for profile-save; a failed save rolls it back (flushInterviewLanguage).
        if (changed) {
            // The pick is placed in the pending holder before the flush is called, so the flush
            // receives this pick there.
            interviewLanguagePending.value = lang
            // Each change takes a new sequence number, for example 4 after 3, so two quick picks
            // carry different numbers in interviewLanguageSeq.
            interviewLanguageSeq.value += 1
            // The flush gets appScope to run on, along with the saving and sequence holders and
            // the confirmed language. It also gets the sync-failed flag and the set of abandoned
            // save numbers that awaitLanguageSettled below also reads.
            flushInterviewLanguage(
                interviewLanguageSaving, interviewLanguagePending, interviewLanguageSeq, activeInterviewLanguageSaveSeq,
                appScope, appAuthToken, interviewLanguageConfirmed, prefs, interviewLanguage,
                interviewLanguageSyncFailed, profileSyncClient, abandonedInterviewLanguageSaveSeqs,
            )
        }
    }
    // An interview starts only once a pending interview-language save has settled (or rolled back).
    val awaitLanguageSettled: suspend () -> Boolean = {
        interviewLanguageSettledWaiter(
            activeInterviewLanguageSaveSeq, interviewLanguageSaving, interviewLanguagePending,
            abandonedInterviewLanguageSaveSeqs, interviewLanguageConfirmed, prefs, interviewLanguage,
            interviewLanguageSyncFailed,
        )
    }
    // Opens a message preview from Home as a forward move. A blank conversation id becomes null,
    // so the thread screen gets null rather than an empty id. Kind, title and the event fields are
    // copied as they are.
    val onMessagePreviewClick: (MessagingClient.ConversationSummary) -> Unit = { summary ->
        navigate(
            Screen.MessageThread(
                conversationId = summary.conversation_id.takeIf { it.isNotBlank() },
                kind = summary.kind,
                title = summary.title,
                eventSource = summary.event_source,
                eventId = summary.event_id,
            )
        )
    }

    // A gated member sees only the waitlist until the gate opens or they sign out.
    if (betaGated.value && currentScreen !is Screen.Login && userName.value.isNotBlank()) {
        // This replaces every destination only when three things hold: the beta gate is set, the
        // screen is not Login, and the user name is not blank. With a blank user name, or on
        // Login, the normal when runs, so the sign-in screen stays reachable. checking reflects
        // betaCheckInFlight. onCheckAgain only bumps betaRecheckToken, leaving the recheck to
        // whatever observes that counter.
        BetaWaitlistScreen(
            copyStrings = copyStrings.value,
            checking = betaCheckInFlight.value,
            email = userEmail.value,
            joinState = betaJoinState.value,
            onJoin = { consentText ->
                BetaWaitlistJoin.onPress(betaJoinState.value)?.let { pending ->
                    betaJoinState.value = pending
                    // onPress returns null when the press should do nothing, and then no join
                    // runs. Otherwise the pending state is written first, so a second press is
                    // judged against it. The email is copied here so the join uses the address
                    // shown when the button was pressed, even if userEmail changes before the
                    // coroutine runs.
                    val consentingEmail = userEmail.value
                    // The join runs on appScope, so it keeps going if the waitlist screen leaves
                    // composition while the request is out.
                    appScope.launch {
                        // language, userEmail and betaJoinState go in as holders; the consent text
                        // is the one the screen passed to onJoin.
                        joinBetaWaitlist(consentingEmail, consentText, language, userEmail, betaJoinState)
                    }
                }
            },
            onCheckAgain = { betaRecheckToken.intValue += 1 },
            onLogout = topBarActions.onLogout,
        )
        // Returning here skips the when, so no destination composes while the waitlist is shown.
        // The back handler and the callbacks set up above are still in place for this pass.
        return
    }

    // This branches on currentScreen, the value passed in, not on screen.value. For the cases that
    // carry data, the is checks smart-cast the parameter. That is how fields such as mode, eventId
    // and entryPoint are read directly in those branches.
    when (currentScreen) {
        // The three login objects are rebuilt on each composition of this branch. They capture the
        // holders, not their values, so each one gets the same shared screen, appAuthToken and
        // profile holders the rest of the app reads.
        Screen.Login -> {
            // Called below from onGoogleContinue with six values in this order: the display name,
            // the email taken from the payload, the photo URL, the payload, the ID token and the
            // nonce.
            val googleLogin = GoogleLoginCompletion(
                language, sessionClient, copyStrings, loginHistoryPrefs, prefs, client, appScope,
                hasAuthenticatedBefore, interviewLanguage, userEmail, userName, userPhoto, googleIdToken,
                appAuthToken, freshSignInRequested, sessionExpiredNotice, hasCompletedInterview,
                profileCompleteness, profileShouldExtend, profileCompletionUserPrompt,
                profileCompletionSegments, appLanguagePickedLocally, appLanguageAccountGen,
                appLanguageSavesInFlight, appLanguageSaveMutex, profileSyncClient, activity, isStaff,
                isWelcomeMessageDismissed, screen,
            )
            // Used for the verify-code step and called with the email and the code the member
            // typed. It also receives pendingOtpLogin, which the set-password and skip callbacks
            // below receive too.
            val emailOtpLogin = EmailOtpLoginAction(
                sessionClient, pendingOtpLogin, loginHistoryPrefs, language, prefs, client, appScope,
                hasAuthenticatedBefore, interviewLanguage, copyStrings, userEmail, userName, userPhoto,
                googleIdToken, appAuthToken, freshSignInRequested, sessionExpiredNotice,
                hasCompletedInterview, profileCompleteness, profileShouldExtend,
                profileCompletionUserPrompt, profileCompletionSegments, appLanguagePickedLocally,
                appLanguageAccountGen, appLanguageSavesInFlight, appLanguageSaveMutex, profileSyncClient,
                activity, isStaff, isWelcomeMessageDismissed, screen,
            )
            // Bound to onTestAliasSignIn and called with a single alias string. It takes the same
            // shared holders as the two objects above, in its own order.
            val testAliasLogin = EmailOtpSignInLambda(
                sessionClient, prefs, copyStrings, language, loginHistoryPrefs, client, appScope,
                hasAuthenticatedBefore, interviewLanguage, userEmail, userName, userPhoto, googleIdToken,
                appAuthToken, freshSignInRequested, sessionExpiredNotice, hasCompletedInterview,
                profileCompleteness, profileShouldExtend, profileCompletionUserPrompt,
                profileCompletionSegments, appLanguagePickedLocally, appLanguageAccountGen,
                appLanguageSavesInFlight, appLanguageSaveMutex, profileSyncClient, activity, isStaff,
                isWelcomeMessageDismissed, screen,
            )
            // lastLoginMethod is read from loginHistoryPrefs on each composition.
            // stagingTestShorthand is true only when the current backend environment equals
            // STAGING. A Google payload without an email is passed on as an empty string, and a
            // missing photo URL likewise becomes empty. Sending an email code, email-password
            // sign-in, set-password and skip call root-package functions directly from these
            // callbacks with the scope and holders; nothing is launched here.
            LoginScreen(
                copyStrings = copyStrings.value,
                uiLanguageCode = language.value.code,
                language = language.value,
                sessionExpiredNotice = sessionExpiredNotice.value,
                lastLoginMethod = loginHistoryPrefs.getString(LAST_LOGIN_METHOD_KEY, null),
                stagingTestShorthand =
                    SponicaBackendEnvironment.current(activity) == SponicaEnvironment.STAGING,
                onLanguageChanged = topBarActions.onLanguageChanged,
                onGoogleContinue = { displayName, photoUrl, idToken, payload, nonce ->
                    googleLogin(displayName, payload.email.orEmpty(), photoUrl.orEmpty(), payload, idToken, nonce)
                },
                onSendEmailOtp = { email -> submitEmailOtp(email, sessionClient, language, copyStrings) },
                onVerifyEmailOtp = { email, code -> emailOtpLogin(email, code) },
                onEmailSignIn = { email, password ->
                    emailPasswordLogin(
                        email, password, sessionClient,
                        loginHistoryPrefs, language, prefs, client, appScope,
                        hasAuthenticatedBefore, interviewLanguage, copyStrings, userEmail,
                        userName, userPhoto, googleIdToken, appAuthToken, freshSignInRequested,
                        sessionExpiredNotice, hasCompletedInterview, profileCompleteness,
                        profileShouldExtend, profileCompletionUserPrompt,
                        profileCompletionSegments, appLanguagePickedLocally, appLanguageAccountGen,
                        appLanguageSavesInFlight, appLanguageSaveMutex, profileSyncClient,
                        activity, isStaff, isWelcomeMessageDismissed, screen,
                    )
                },
                onSetPasswordAfterOtp = { password ->
                    completeOtpSetPasswordCall(
                        pendingOtpLogin, sessionClient, copyStrings,
                        loginHistoryPrefs, language, prefs, client, appScope,
                        hasAuthenticatedBefore, interviewLanguage, userEmail, userName, userPhoto,
                        googleIdToken, appAuthToken, freshSignInRequested, sessionExpiredNotice,
                        hasCompletedInterview, profileCompleteness, profileShouldExtend,
                        profileCompletionUserPrompt, profileCompletionSegments,
                        appLanguagePickedLocally, appLanguageAccountGen, appLanguageSavesInFlight,
                        appLanguageSaveMutex, profileSyncClient, activity, isStaff,
                        isWelcomeMessageDismissed, screen,
                        password,
                    )
                },
                onSkipSetPassword = {
                    skipOtpSetPassword(
                        pendingOtpLogin, sessionClient, copyStrings,
                        loginHistoryPrefs, language, prefs, client, appScope,
                        hasAuthenticatedBefore, interviewLanguage, userEmail, userName, userPhoto,
                        googleIdToken, appAuthToken, freshSignInRequested, sessionExpiredNotice,
                        hasCompletedInterview, profileCompleteness, profileShouldExtend,
                        profileCompletionUserPrompt, profileCompletionSegments,
                        appLanguagePickedLocally, appLanguageAccountGen, appLanguageSavesInFlight,
                        appLanguageSaveMutex, profileSyncClient, activity, isStaff,
                        isWelcomeMessageDismissed, screen,
                    )
                },
                onTestAliasSignIn = { alias -> testAliasLogin(alias) },
            )
        }
        // Home reads several holders by value, so each read subscribes this body and a change
        // recomposes Home with the new value. The three section states, the two retry counters,
        // homeEvents and eventFeedbackTarget go in as holders for Home to read or write itself.
        // reloadToken is the current value of tabReloadToken, the counter that refreshVisibleTab
        // bumps after a pull.
        Screen.Home -> HomeScreen(
            authToken = authToken,
            refreshAuthToken = refreshAuthToken,
            topBarActions = topBarActions,
            copyStrings = copyStrings.value,
            prefs = prefs,
            reloadToken = tabReloadToken.intValue,
            onboardingHold = homeOnboardingHold,
            showWelcomeMessage = !isWelcomeMessageDismissed.value,
            unreadMessagePreviews = unreadMessagePreviews.value,
            unreadMessageCount = unreadMessageCount.value,
            profileCompleteness = profileCompleteness.value,
            hasCompletedInterview = hasCompletedInterview.value,
            profileStrengthPct = profileStrengthPct.value,
            profileCompletionUserPrompt = profileCompletionUserPrompt.value,
            profileCompletionSegments = profileCompletionSegments.value,
            acquisition = profileAcquisition.value,
            acquisitionCompletedSurfaces = acquisitionCompletedSurfaces.value,
            acquisitionSavingSurface = acquisitionSavingSurface.value,
            invitationsSection = homeInvitationsSection,
            invitationsRetry = homeInvitationsRetry,
            calendarSection = homeCalendarSection,
            onRetryHomeCalendar = {
                appScope.launch {
                    // Retrying the calendar section runs on appScope. It passes the calendar
                    // client and the same homeCalendarSection holder that Home displays, last,
                    // after the session holders.
                    refreshAppAuthTokenAndCalendarBadge(
                        prefs, activity, appAuthToken, googleIdToken, userName, isStaff,
                        sessionClient, freshSignInRequested, appLanguageAccountGen,
                        appLanguageSavesInFlight, client, activeInterviewLanguageSaveSeq,
                        interviewLanguageSaving, interviewLanguagePending,
                        interviewLanguageConfirmed, interviewLanguageSeq, appLanguagePickedLocally,
                        userEmail, userPhoto, serverFirstNameCheck, ideasAcquisitionDone,
                        pendingIdeasInterestsSearch, profileStrengthPct, activitiesReadiness,
                        homeEvents, homeEventsForByOthersSeed, onboardingPayoffHandOverJob,
                        onboardingPayoffHandOverStarted, onboardingPayoff, profileAcquisition,
                        acquisitionSavingSurface, acquisitionCompletedSurfaces, showActivitiesChip,
                        abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice, screen,
                        calendarClient, homeCalendarSection,
                    )
                }
            },
            ideasSection = homeIdeasSection,
            ideasRetry = homeIdeasRetry,
            homeEvents = homeEvents,
            homeEventsPending = homeEventsPending.value,
            activitiesReadiness = activitiesReadiness.value,
            showActivitiesChip = showActivitiesChip.value,
            myGatherings = myGatherings.value,
            eventFeedbackTarget = eventFeedbackTarget,
            onWelcomeDismiss = {
                isWelcomeMessageDismissed.value = true
                prefs.edit().putBoolean("welcome_message_dismissed", true).apply()
            },
            onOpenInvitation = { id: String -> navigate(Screen.Invitations(focusInvitationId = id)) },
            onOpenHomeEvent = { id: String -> navigate(Screen.Invitations(fullScreenEventId = id)) },
            onOpenCalendarEvent = { id: String -> navigate(Screen.Calendar(eventId = id)) },
            onOpenCalendar = { navigate(Screen.Calendar()) },
            onOpenYours = { navigate(Screen.Invitations(initialTab = 0)) },
            onOpenProfile = { navigate(Screen.Profile) },
            onMessagesClick = { navigate(Screen.Conversations) },
            onMessagePreviewClick = onMessagePreviewClick,
            onSeeMoreEvents = { navigate(Screen.Invitations(initialTab = 1)) },
            onHostFromIdea = { navigate(Screen.Invitations(initialTab = 2)) },
            onJoinGathering = { gathering: MyGatheringsClient.Gathering ->
                navigate(Screen.VoiceHost(mode = "gathering", room = gathering.id, gatheringLabel = gathering.label))
            },
            onVoiceHostClick = {
                appScope.launch {
                    // Starts the home card interview on appScope. The interview info client and
                    // the language holder follow the session state, the same tail that
                    // onStartInterestsInterview uses.
                    runHomeCardInterview(
                        prefs, activity, appAuthToken, googleIdToken, userName, isStaff,
                        sessionClient, freshSignInRequested, appLanguageAccountGen,
                        appLanguageSavesInFlight, client, activeInterviewLanguageSaveSeq,
                        interviewLanguageSaving, interviewLanguagePending,
                        interviewLanguageConfirmed, interviewLanguageSeq, appLanguagePickedLocally,
                        userEmail, userPhoto, serverFirstNameCheck, ideasAcquisitionDone,
                        pendingIdeasInterestsSearch, profileStrengthPct, activitiesReadiness,
                        homeEvents, homeEventsForByOthersSeed, onboardingPayoffHandOverJob,
                        onboardingPayoffHandOverStarted, onboardingPayoff, profileAcquisition,
                        acquisitionSavingSurface, acquisitionCompletedSurfaces, showActivitiesChip,
                        abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice, screen,
                        interviewInfoClient, language,
                    )
                }
            },
            onStartActivitiesDiscussion = {
                navigate(Screen.VoiceHost(mode = "interview", interviewType = "activities", entryPoint = "home_activities"))
            },
            onToggleHomeEventFavorite = { invitationId: String, favorite: Boolean ->
                // Optimistic: the star flips at once; the generation lets the save ignore a reply
                // that a newer toggle of the same row has overtaken.
                homeEvents.value = homeEvents.value.map {
                    // Only the row whose invitation_id matches is copied with the new flag; the
                    // other rows stay the same objects. map always builds a new list, so the
                    // holder is assigned anew even when no row matches.
                    if (it.invitation_id == invitationId) it.copy(is_favorite = favorite) else it
                }
                val generation = (homeFavoriteGeneration[invitationId] ?: 0) + 1
                homeFavoriteGeneration[invitationId] = generation
                appScope.launch {
                    // generation is captured by value for this launch. Example: a row with no
                    // entry counts as 0, so the first toggle sends 1 and stores 1. A second toggle
                    // before the first reply sends 2 and stores 2, so the map holds 2 while the
                    // first save still carries 1. The map and the number go last, after the
                    // session holders.
                    setFavoriteAndSettle(
                        favorite, invitationId,
                        prefs, activity, appAuthToken, googleIdToken, userName, isStaff,
                        sessionClient, freshSignInRequested, appLanguageAccountGen,
                        appLanguageSavesInFlight, client, activeInterviewLanguageSaveSeq,
                        interviewLanguageSaving, interviewLanguagePending,
                        interviewLanguageConfirmed, interviewLanguageSeq, appLanguagePickedLocally,
                        userEmail, userPhoto, serverFirstNameCheck, ideasAcquisitionDone,
                        pendingIdeasInterestsSearch, profileStrengthPct, activitiesReadiness,
                        homeEvents, homeEventsForByOthersSeed, onboardingPayoffHandOverJob,
                        onboardingPayoffHandOverStarted, onboardingPayoff, profileAcquisition,
                        acquisitionSavingSurface, acquisitionCompletedSurfaces, showActivitiesChip,
                        abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice, screen,
                        homeFavoriteGeneration, generation,
                    )
                }
            },
            onAcquisitionAnswer = { surface: String, attributeId: String, picks: List<String>, rejected: List<String> ->
                onAcquisitionAction("answer", attributeId, picks, surface, rejected)
            },
            onAcquisitionDecline = { surface: String, attributeId: String ->
                onAcquisitionAction("skip", attributeId, emptyList(), surface, emptyList())
            },
            onAcquisitionDefer = { surface: String, attributeId: String ->
                onAcquisitionAction("not_now", attributeId, emptyList(), surface, emptyList())
            },
            onAcquisitionTalkToFern = { categoryId: String, _: String ->
                navigate(Screen.VoiceHost(mode = "interview", interviewType = categoryId, entryPoint = "home_acquisition"))
            },
            onAcquisitionShown = onAcquisitionShown,
            onAddCustomInterest = onAddCustomInterest,
        )
        is Screen.Active -> ActiveScreen(
            mode = currentScreen.mode,
            client = client,
            topBarActions = topBarActions,
            copyStrings = copyStrings.value,
            serverStatus = serverStatus.value,
            devices = devices.value,
            selectedDevice = selectedDevice.value,
            onDeviceSelected = { device: AudioDevice? -> devMgr.select(device) },
            audioSettings = audioSettings.value,
            onOpenHistory = { navigate(Screen.TranslationHistory) },
            onBack = goBack,
        )
        is Screen.Calendar -> CalendarScreen(
            authToken = authToken,
            refreshAuthToken = refreshAuthToken,
            topBarActions = topBarActions,
            copyStrings = copyStrings.value,
            prefs = prefs,
            eventId = currentScreen.eventId,
            initialTab = currentScreen.initialTab,
            reloadToken = tabReloadToken.intValue,
            calendarClient = calendarClient,
            homeCalendarSection = homeCalendarSection,
            onOpenInvitation = { id: String -> navigate(Screen.Invitations(fullScreenEventId = id)) },
            onOpenThread = { thread: Screen.MessageThread -> navigate(thread) },
            onBack = goBack,
        )
        is Screen.Invitations -> key(tabReloadToken.intValue, invitationsReloadToken.intValue) {
            // A pull to refresh or a reload request starts the workspace afresh; the list position
            // is kept across that and across leaving and coming back.
            InvitationsScreen(
                authToken = authToken,
                refreshAuthToken = refreshAuthToken,
                copyStrings = copyStrings.value,
                topBarActions = topBarActions,
                externalInviteToken = currentScreen.externalInviteToken,
                initialTab = currentScreen.initialTab,
                focusInvitationId = currentScreen.focusInvitationId,
                openDraftInvitationId = currentScreen.openDraftInvitationId,
                fullScreenEventId = currentScreen.fullScreenEventId,
                openAttendeesInvitationId = currentScreen.openAttendeesInvitationId,
                sharedInvitationKind = currentScreen.sharedInvitationKind,
                sharedInvitationRef = currentScreen.sharedInvitationRef,
                ideasQuery = currentScreen.ideasQuery,
                ideasTags = currentScreen.ideasTags,
                ideasCost = currentScreen.ideasCost,
                ideaId = currentScreen.ideaId,
                onSelectedTabChanged = { tab -> replace(currentScreen.copy(initialTab = tab)) },
                onOpenFullScreenEvent = { id -> navigate(currentScreen.copy(fullScreenEventId = id)) },
                onCloseFullScreenEvent = goBack,
                onOpenCalendarEvent = { id -> navigate(Screen.Calendar(eventId = id)) },
                onOpenConversation = { senderId ->
                    navigate(Screen.MessageThread(kind = "member", recipientAppUserId = senderId))
                },
                onOpenInvitationAssist = { invitationId, title ->
                    navigate(Screen.InvitationAssist(invitationId = invitationId, invitationTitle = title))
                },
                onOpenPersonalDetails = {
                    profilePersonalDetailsFocusRequest.intValue += 1
                    navigate(Screen.Profile)
                },
                onOpenProfileLocation = {
                    profileLocationFocusRequest.intValue += 1
                    navigate(Screen.Profile)
                },
                onStartInterestsInterview = onStartInterestsInterview,
                onOpenDraftInvitationConsumed = { replace(currentScreen.copy(openDraftInvitationId = null)) },
                onIdeasFilterConsumed = {
                    replace(currentScreen.copy(ideasQuery = null, ideasTags = null, ideasCost = null, ideaId = null))
                },
                onPersonalizedOnlyChanged = { value -> personalizedOnly.value = value },
                pendingInterestsSearchIdeas = pendingIdeasInterestsSearch.value,
                onConsumePendingInterestsSearchIdeas = { pendingIdeasInterestsSearch.value = false },
                pendingAutoSearchIdeas = pendingIdeasAutoSearch.value,
                onConsumePendingAutoSearchIdeas = { pendingIdeasAutoSearch.value = false },
                ideasAcquisitionDone = ideasAcquisitionDone.value,
                acquisitionSavingSurface = acquisitionSavingSurface.value,
                onAcquisitionAnswer = { surface, attributeId, picks, rejected ->
                    onAcquisitionAction("answer", attributeId.orEmpty(), picks, surface, rejected)
                },
                onAcquisitionDecline = { surface, attributeId ->
                    onAcquisitionAction("skip", attributeId.orEmpty(), emptyList(), surface, emptyList())
                },
                onAcquisitionDefer = { surface, attributeId ->
                    onAcquisitionAction("not_now", attributeId.orEmpty(), emptyList(), surface, emptyList())
                },
                onAcquisitionTalkToFern = { categoryId, _ ->
                    navigate(Screen.VoiceHost(mode = "interview", interviewType = categoryId, entryPoint = "ideas_acquisition"))
                },
                initialListIndex = invitationsListPosition.value.first,
                initialListOffset = invitationsListPosition.value.second,
                onListScrollChanged = { index, offset -> invitationsListPosition.value = index to offset },
            )
        }
        // Media takes no copy strings and no reload token, so a pull to refresh changes none of
        // its arguments.
        Screen.Media -> MediaScreen(
            authToken = authToken,
            topBarActions = topBarActions,
            onBack = goBack,
            refreshAuthToken = refreshAuthToken,
        )
        // Music, like Home and OnboardingPayoff, gets no onBack. It takes the reload counter's
        // current value, so a pull to refresh reaches it.
        Screen.Music -> MusicScreen(
            topBarActions = topBarActions,
            authToken = authToken,
            refreshAuthToken = refreshAuthToken,
            reloadToken = tabReloadToken.intValue,
        )
        // Transcript and profile answers open as forward moves, so back returns to Library.
        // Starting the basic profile interview goes through PreInterview with the entry point
        // library, and that screen later replaces itself with the chosen interview.
        Screen.Library -> LibraryScreen(
            authToken = authToken,
            refreshAuthToken = refreshAuthToken,
            topBarActions = topBarActions,
            copyStrings = copyStrings.value,
            interviewInfoClient = interviewInfoClient,
            interviewLanguage = interviewLanguage.value,
            onTranscriptClick = { navigate(Screen.Transcript) },
            onProfileAnswersClick = { navigate(Screen.Profile) },
            onStartBasicProfileInterview = { navigate(Screen.PreInterview(entryPoint = "library")) },
            onBack = goBack,
        )
        // activity.loadProfile builds profile from prefs and the current user name on every
        // recomposition of this branch; it is not cached here. The three focus requests are
        // counters passed as holders. Other destinations bump one and then navigate here, such as
        // onOpenDeleteAccount in Settings and onOpenPersonalDetails in Invitations. savedScroll
        // and restoreScroll are holders owned outside this screen, so their values outlive leaving
        // Profile.
        Screen.Profile -> ProfileScreen(
            authToken = authToken,
            refreshAuthToken = refreshAuthToken,
            topBarActions = topBarActions,
            copyStrings = copyStrings.value,
            prefs = prefs,
            profileSyncClient = profileSyncClient,
            profile = activity.loadProfile(prefs, userName.value),
            userPhoto = userPhoto,
            hasCompletedInterview = hasCompletedInterview.value,
            profileCompleteness = profileCompleteness.value,
            profileStrengthPct = profileStrengthPct.value,
            profileShouldExtend = profileShouldExtend.value,
            profileCompletionUserPrompt = profileCompletionUserPrompt.value,
            profileCompletionSegments = profileCompletionSegments.value,
            acquisition = profileAcquisition.value,
            locationFocusRequest = profileLocationFocusRequest,
            personalDetailsFocusRequest = profilePersonalDetailsFocusRequest,
            deleteAccountFocusRequest = profileDeleteAccountFocusRequest,
            savedScroll = profileSavedScroll,
            restoreScroll = profileRestoreScroll,
            reloadToken = tabReloadToken.intValue,
            onSaved = { profile: ProfileFormState -> onProfileSaved(prefs, userName, profile) },
            onExtendInterview = { entryPoint: String ->
                appScope.launch {
                    // Extending the basic profile interview runs on appScope. The entry point
                    // string the screen supplies comes first, then the session holders, then the
                    // interview info client and the language holder.
                    extendBasicProfileInterview(
                        entryPoint,
                        prefs, activity, appAuthToken, googleIdToken, userName, isStaff,
                        sessionClient, freshSignInRequested, appLanguageAccountGen,
                        appLanguageSavesInFlight, client, activeInterviewLanguageSaveSeq,
                        interviewLanguageSaving, interviewLanguagePending,
                        interviewLanguageConfirmed, interviewLanguageSeq, appLanguagePickedLocally,
                        userEmail, userPhoto, serverFirstNameCheck, ideasAcquisitionDone,
                        pendingIdeasInterestsSearch, profileStrengthPct, activitiesReadiness,
                        homeEvents, homeEventsForByOthersSeed, onboardingPayoffHandOverJob,
                        onboardingPayoffHandOverStarted, onboardingPayoff, profileAcquisition,
                        acquisitionSavingSurface, acquisitionCompletedSurfaces, showActivitiesChip,
                        abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice, screen,
                        interviewInfoClient, language,
                    )
                }
            },
            onAddCustomInterest = onAddCustomInterest,
            onOpenMedia = { navigate(Screen.Media) },
            onOpenLibrary = { navigate(Screen.Library) },
            onOpenSettings = { navigate(Screen.Settings) },
            onAccountDeleted = topBarActions.onLogout,
            onBack = goBack,
        )
        // Recordings takes only the top bar actions and back.
        Screen.Recordings -> RecordingsScreen(
            topBarActions = topBarActions,
            onBack = goBack,
        )
        // Library and VoiceHost both open Transcript as a forward move, so back returns to
        // whichever of them opened it.
        Screen.Transcript -> TranscriptScreen(
            authToken = authToken,
            refreshAuthToken = refreshAuthToken,
            topBarActions = topBarActions,
            copyStrings = copyStrings.value,
            interviewInfoClient = interviewInfoClient,
            interviewLanguage = interviewLanguage.value,
            onBack = goBack,
        )
        // debugMode, remoteDiagnosticsEnabled and showInterviewPrompt go in as holders, so
        // Settings writes them directly. serverUrl is written into its holder as typed. Audio
        // settings changes go through onAudioSettingsChanged with the activity and prefs.
        // onOpenDeleteAccount bumps the delete-account focus counter before the forward move to
        // Profile, so Profile sees a new value when it arrives.
        Screen.Settings -> SettingsScreen(
            authToken = authToken,
            refreshAuthToken = refreshAuthToken,
            topBarActions = topBarActions,
            copyStrings = copyStrings.value,
            prefs = prefs,
            userEmail = userEmail.value,
            isStaff = isStaff.value,
            devices = devices.value,
            selectedDevice = selectedDevice.value,
            onDeviceSelected = { device: AudioDevice? -> devMgr.select(device) },
            audioSettings = audioSettings.value,
            onAudioSettingsChanged = { settings: AudioSettings -> onAudioSettingsChanged(activity, prefs, audioSettings, settings) },
            serverUrl = serverUrl.value,
            onServerUrlChanged = { url: String -> serverUrl.value = url },
            debugMode = debugMode,
            remoteDiagnosticsEnabled = remoteDiagnosticsEnabled,
            showInterviewPrompt = showInterviewPrompt,
            interviewLanguage = interviewLanguage.value,
            onInterviewLanguageChanged = onInterviewLanguageChanged,
            onSetPassword = { password: String ->
                SavePasswordAction(
                    sessionClient,
                    prefs, activity, appAuthToken, googleIdToken, userName, isStaff,
                    freshSignInRequested, appLanguageAccountGen, appLanguageSavesInFlight, client,
                    activeInterviewLanguageSaveSeq, interviewLanguageSaving,
                    interviewLanguagePending, interviewLanguageConfirmed, interviewLanguageSeq,
                    appLanguagePickedLocally, userEmail, userPhoto, serverFirstNameCheck,
                    ideasAcquisitionDone, pendingIdeasInterestsSearch, profileStrengthPct,
                    activitiesReadiness, homeEvents, homeEventsForByOthersSeed,
                    onboardingPayoffHandOverJob, onboardingPayoffHandOverStarted, onboardingPayoff,
                    profileAcquisition, acquisitionSavingSurface, acquisitionCompletedSurfaces,
                    showActivitiesChip, abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice,
                    screen,
                    copyStrings,
                )(password)
            },
            onRedoInterview = {
                appScope.launch {
                    // Built and invoked with no arguments inside appScope.launch. Its arguments
                    // are showAlert and the interview info client, then the session holders, then
                    // the language, completed-interview and completeness holders.
                    RedoBasicProfileInterview(
                        showAlert, interviewInfoClient,
                        prefs, activity, appAuthToken, googleIdToken, userName, isStaff,
                        sessionClient, freshSignInRequested, appLanguageAccountGen,
                        appLanguageSavesInFlight, client, activeInterviewLanguageSaveSeq,
                        interviewLanguageSaving, interviewLanguagePending,
                        interviewLanguageConfirmed, interviewLanguageSeq, appLanguagePickedLocally,
                        userEmail, userPhoto, serverFirstNameCheck, ideasAcquisitionDone,
                        pendingIdeasInterestsSearch, profileStrengthPct, activitiesReadiness,
                        homeEvents, homeEventsForByOthersSeed, onboardingPayoffHandOverJob,
                        onboardingPayoffHandOverStarted, onboardingPayoff, profileAcquisition,
                        acquisitionSavingSurface, acquisitionCompletedSurfaces, showActivitiesChip,
                        abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice, screen,
                        language, hasCompletedInterview, profileCompleteness,
                    )()
                }
            },
            onOpenDeleteAccount = {
                profileDeleteAccountFocusRequest.intValue += 1
                navigate(Screen.Profile)
            },
            onBack = goBack,
        )
        is Screen.PreInterview -> PreInterviewScreen(
            authToken = authToken,
            refreshAuthToken = refreshAuthToken,
            topBarActions = topBarActions,
            copyStrings = copyStrings.value,
            prefs = prefs,
            nextMode = currentScreen.nextMode,
            entryPoint = currentScreen.entryPoint,
            interviewLanguage = interviewLanguage.value,
            interviewLanguageSaving = interviewLanguageSaving.value,
            onInterviewLanguageChanged = onInterviewLanguageChanged,
            awaitInterviewLanguageSettled = awaitLanguageSettled,
            profileCompleteness = profileCompleteness,
            profileShouldExtend = profileShouldExtend,
            profileCompletionUserPrompt = profileCompletionUserPrompt,
            onContinue = { mode: String ->
                replace(
                    if (mode == "text") {
                        // replace is used, not navigate, so the pre-interview step is swapped for
                        // the interview itself. Back from the interview therefore returns to the
                        // screen before PreInterview. The mode string text picks the text
                        // interview, keeping the same entry point.
                        Screen.TextInterview(entryPoint = currentScreen.entryPoint)
                    } else {
                        // Any other mode string opens the voice host in interview mode with
                        // autoStart set and the same entry point.
                        Screen.VoiceHost(mode = "interview", autoStart = true, entryPoint = currentScreen.entryPoint)
                    }
                )
            },
            onBack = goBack,
        )
        is Screen.TextInterview -> TextInterviewScreen(
            authToken = authToken,
            refreshAuthToken = refreshAuthToken,
            topBarActions = topBarActions,
            copyStrings = copyStrings.value,
            interviewType = currentScreen.interviewType,
            entryPoint = currentScreen.entryPoint,
            interviewLanguage = interviewLanguage.value,
            debugMode = debugMode.value,
            onSwitchToVoice = {
                replace(
                    Screen.VoiceHost(
                        mode = "interview",
                        interviewType = currentScreen.interviewType,
                        entryPoint = currentScreen.entryPoint,
                    )
                )
            },
            onInterviewCompleted = onInterviewCompleted,
            onBack = goBack,
        )
        is Screen.ConSimVoice -> ConSimVoiceScreen(
            authToken = authToken,
            topBarActions = topBarActions,
            initialPersonaSlug = currentScreen.personaSlug,
            autoStart = currentScreen.autoStart,
            onBack = goBack,
        )
        is Screen.VoiceHost -> VoiceHostScreen(
            authToken = authToken,
            refreshAuthToken = refreshAuthToken,
            topBarActions = topBarActions,
            copyStrings = copyStrings.value,
            mode = currentScreen.mode,
            room = currentScreen.room,
            gatheringLabel = currentScreen.gatheringLabel,
            autoStart = currentScreen.autoStart,
            interviewType = currentScreen.interviewType,
            entryPoint = currentScreen.entryPoint,
            interviewLanguage = interviewLanguage.value,
            debugMode = debugMode.value,
            showInterviewPrompt = showInterviewPrompt.value,
            awaitInterviewLanguageSettled = awaitLanguageSettled,
            onTokenRefreshed = { token: String -> appAuthToken.value = token },
            // The voice session names languages by code, both when the member switches and when
            // the server reports the language it settled on.
            onInterviewLanguageChanged = { code: String ->
                Language.INTERVIEW_LOCALES.find { it.code == code }?.let(onInterviewLanguageChanged)
            },
            onAbsorbServerInterviewLanguage = { code: String? ->
                Language.INTERVIEW_LOCALES.find { it.code == code }?.let(onInterviewLanguageChanged)
            },
            onTextInterviewClick = {
                replace(Screen.TextInterview(interviewType = currentScreen.interviewType, entryPoint = currentScreen.entryPoint))
            },
            onTranscriptClick = { navigate(Screen.Transcript) },
            onFeedbackTextClick = {
                navigate(Screen.MessageThread(conversationId = null, kind = "fern", title = "Fern"))
            },
            onInterviewCompleted = onInterviewCompleted,
            onBack = goBack,
        )
        // No onBack is passed here. Both exits clear the back stack and set screen directly rather
        // than calling navigate, so the payoff is not kept as an entry. A later back from the
        // opened event, or from Home, finds an empty stack and lands on Home.
        Screen.OnboardingPayoff -> OnboardingPayoffScreen(
            authToken = authToken,
            refreshAuthToken = refreshAuthToken,
            topBarActions = topBarActions,
            copyStrings = copyStrings.value,
            payoff = onboardingPayoff.value,
            homeEvents = homeEvents.value,
            onAddCustomInterest = onAddCustomInterest,
            onOpenInvitation = { id: String ->
                secondaryBackStack.value = emptyList()
                screen.value = Screen.Invitations(fullScreenEventId = id)
            },
            onContinue = {
                secondaryBackStack.value = emptyList()
                screen.value = Screen.Home
            },
        )
        // Joining from the lobby opens the voice host in gathering mode the same way Home's
        // onJoinGathering does, with the gathering's id as the room and its label.
        Screen.LobbyList -> LobbyListScreen(
            authToken = authToken,
            topBarActions = topBarActions,
            onJoin = { gathering ->
                navigate(Screen.VoiceHost(mode = "gathering", room = gathering.id, gatheringLabel = gathering.label))
            },
            refreshAuthToken = refreshAuthToken,
            onBack = goBack,
        )
        // One screen serves both destinations. kind is FEATURE only when the current screen equals
        // FeatureRequest; otherwise it is BUG. A null source screen is sent as unknown, and
        // lastScreenJpeg is read by value here and cleared on back.
        Screen.FeatureRequest, Screen.ReportBug -> ReportBugScreen(
            authToken = authToken,
            topBarActions = topBarActions,
            sourceScreen = reportSourceScreen.value ?: "unknown",
            productUrl = reportProductUrl.value,
            screenContext = reportScreenContext.value,
            locale = language.value.code,
            kind = if (currentScreen == Screen.FeatureRequest) ReportKind.FEATURE else ReportKind.BUG,
            lastScreenJpeg = lastScreenJpeg.value,
            debugMode = debugMode.value,
            userEmail = userEmail.value,
            refreshAuthToken = refreshAuthToken,
            onBack = {
                // The captured screenshot belongs to this one report.
                lastScreenJpeg.value = null
                goBack()
            },
        )
        // Translation history works from the subtitle client alone and takes no auth token or
        // refresh.
        Screen.TranslationHistory -> TranslationHistoryScreen(
            client = client,
            topBarActions = topBarActions,
            onBack = goBack,
        )
        // showBackNavigation is true only while the stack has entries, which matches when the
        // system back handler is enabled. A required sign-in sets Login directly and leaves the
        // back stack as it is. Threads open as forward moves, so back from a thread returns to the
        // inbox.
        Screen.Conversations -> ConversationsScreen(
            authToken = authToken,
            app = "spotka",
            topBarActions = topBarActions,
            refreshAuthToken = refreshAuthToken,
            reloadToken = tabReloadToken.intValue,
            // Called as (conversation id, kind, title, other member's app user id, event source,
            // event id) by the inbox rows.
            onOpenThread = { conversationId, kind, title, recipientAppUserId, eventSource, eventId ->
                navigate(
                    Screen.MessageThread(
                        conversationId = conversationId,
                        kind = kind,
                        recipientAppUserId = recipientAppUserId,
                        title = title,
                        eventSource = eventSource,
                        eventId = eventId,
                    )
                )
            },
            onSignInRequired = { screen.value = Screen.Login },
            onBack = goBack,
            showBackNavigation = secondaryBackStack.value.isNotEmpty(),
        )
        is Screen.MessageThread -> MessageThreadScreen(
            authToken = authToken,
            refreshAuthToken = refreshAuthToken,
            topBarActions = topBarActions,
            copyStrings = copyStrings.value,
            conversationId = currentScreen.conversationId,
            kind = currentScreen.kind,
            recipientAppUserId = currentScreen.recipientAppUserId,
            title = currentScreen.title,
            eventSource = currentScreen.eventSource,
            eventId = currentScreen.eventId,
            launchNonce = currentScreen.launchNonce,
            displayLanguage = language.value.code,
            onOpenInvitation = { id: String -> navigate(Screen.Invitations(fullScreenEventId = id)) },
            onBack = goBack,
        )
        is Screen.InvitationAssist -> InvitationAssistScreen(
            authToken = authToken,
            invitationId = currentScreen.invitationId,
            invitationTitle = currentScreen.invitationTitle,
            intent = currentScreen.intent,
            interviewLanguage = interviewLanguage.value,
            topBarActions = topBarActions,
            onTokenRefreshed = { token: String -> appAuthToken.value = token },
            refreshAuthToken = refreshAuthToken,
            onBack = { assistUsed ->
                secondaryBackStack.value = emptyList()
                onInvitationAssist(currentScreen, invitationsReloadToken, screen, assistUsed)
            },
        )
    }
}
