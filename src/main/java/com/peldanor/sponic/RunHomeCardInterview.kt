/*
 * Chains three suspend steps for the home-screen card: a token refresh, a lookup of the interview
 * mode, and the interview launch, each awaited before the next begins. The function keeps no state
 * of its own. All shared UI state arrives from the caller as MutableState holders, an
 * AtomicInteger pair and a MutableSet, and the same objects are forwarded unchanged to both the
 * refresh and the mode lookup. Besides the resolved mode, the string returned by the refresh is
 * the only value handed from one step to the next.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.DinnerProfileGetClient
import com.peldanor.sponic.network.HostMvpProfileClient
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SubtitleClient
import com.peldanor.sponic.ui.screens.ServerFirstNameCheck
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job

/**
 * Refreshes the app auth token, then starts the basic-profile interview in the
 * user's preferred mode with the "home_card" launch source. The caller must run
 * this inside a CoroutineScope - refreshAppAuthToken and preferredInterviewMode
 * are both suspend.
 */
internal suspend fun runHomeCardInterview(
    prefs: android.content.SharedPreferences,
    activity: MainActivity,
    appAuthToken: MutableState<String>,
    googleIdToken: MutableState<String>,
    userName: MutableState<String>,
    isStaff: MutableState<Boolean>,
    sessionClient: SupabaseSessionClient,
    freshSignInRequested: MutableState<Boolean>,
    appLanguageAccountGen: AtomicInteger,
    appLanguageSavesInFlight: AtomicInteger,
    subtitleClient: SubtitleClient,
    activeInterviewLanguageSaveSeq: MutableState<Int?>,
    interviewLanguageSaving: MutableState<Boolean>,
    interviewLanguagePending: MutableState<Language?>,
    interviewLanguageConfirmed: MutableState<Language?>,
    interviewLanguageSeq: MutableState<Int>,
    appLanguagePickedLocally: MutableState<Boolean>,
    userEmail: MutableState<String>,
    userPhoto: MutableState<String>,
    serverFirstNameCheck: MutableState<ServerFirstNameCheck>,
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
    abandonedInterviewLanguageSaveSeqs: MutableSet<Int>,
    sessionExpiredNotice: MutableState<Boolean>,
    screen: MutableState<Screen>,
    interviewInfoClient: com.peldanor.sponic.network.DinnerProfileGetClient,
    language: MutableState<Language>
) {
    // The refresh must run first because its result, freshJwt, is the final argument of the mode
    // lookup below; reordering the calls would leave that lookup without it. Arguments are
    // positional and most share the MutableState type, so swapping two same-typed holders would
    // still compile while wiring the wrong state. The closing argument is always false on this
    // path.
    val freshJwt = refreshAppAuthToken(
        prefs, activity, appAuthToken, googleIdToken, userName, isStaff,
        sessionClient, freshSignInRequested,
        appLanguageAccountGen, appLanguageSavesInFlight, subtitleClient,
        activeInterviewLanguageSaveSeq, interviewLanguageSaving,
        interviewLanguagePending, interviewLanguageConfirmed, interviewLanguageSeq,
        appLanguagePickedLocally,
        userEmail, userPhoto, serverFirstNameCheck,
        ideasAcquisitionDone, pendingIdeasInterestsSearch,
        profileStrengthPct, activitiesReadiness, homeEvents,
        homeEventsForByOthersSeed, onboardingPayoffHandOverJob,
        onboardingPayoffHandOverStarted, onboardingPayoff,
        profileAcquisition, acquisitionSavingSurface,
        acquisitionCompletedSurfaces, showActivitiesChip,
        abandonedInterviewLanguageSaveSeqs,
        sessionExpiredNotice, screen,
        false
    )
    // This call takes interviewInfoClient and language ahead of the shared-state list, then
    // freshJwt last, and its result is used only by the launch below. It receives the very same
    // holders as the refresh, so any value the refresh wrote into them is what this lookup reads.
    val mode = preferredInterviewMode(
        interviewInfoClient, language,
        prefs, activity, appAuthToken, googleIdToken, userName, isStaff,
        sessionClient, freshSignInRequested,
        appLanguageAccountGen, appLanguageSavesInFlight, subtitleClient,
        activeInterviewLanguageSaveSeq, interviewLanguageSaving,
        interviewLanguagePending, interviewLanguageConfirmed, interviewLanguageSeq,
        appLanguagePickedLocally,
        userEmail, userPhoto, serverFirstNameCheck,
        ideasAcquisitionDone, pendingIdeasInterestsSearch,
        profileStrengthPct, activitiesReadiness, homeEvents,
        homeEventsForByOthersSeed, onboardingPayoffHandOverJob,
        onboardingPayoffHandOverStarted, onboardingPayoff,
        profileAcquisition, acquisitionSavingSurface,
        acquisitionCompletedSurfaces, showActivitiesChip,
        abandonedInterviewLanguageSaveSeqs,
        sessionExpiredNotice, screen,
        freshJwt
    )
    // Only the payoff hand-over job and started flag, the screen holder and the mode reach the
    // launch. Passing launchSource by name ties the "home_card" literal to that parameter
    // regardless of its position. If either earlier suspend call throws or the coroutine is
    // cancelled, this line is never reached and no interview starts.
    startBasicProfileInterview(
        onboardingPayoffHandOverJob, onboardingPayoffHandOverStarted, screen, mode,
        entryPoint = "home_card"
    )
}
