/*
 * Runs the start of the interests interview as one suspending sequence of three steps: a token
 * refresh, a lookup of the interview mode, and the opening of the basic profile interview. The
 * many MutableState parameters are shared Compose state that this function neither reads nor
 * writes. It hands the same objects on to the helpers, so any change they make is seen by the
 * caller and the UI. The order is fixed because the mode lookup takes the token the refresh
 * returns, and the interview start takes the mode.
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

// Refreshes the app auth token, resolves the preferred interview mode with it,
// then opens the basic profile interview on the interests refinement.
suspend fun startInterestsInterview(
    prefs: SharedPreferences,
    activity: MainActivity,
    appAuthToken: MutableState<String>,
    googleIdToken: MutableState<String>,
    userName: MutableState<String>,
    isStaff: MutableState<Boolean>,
    sessionClient: SupabaseSessionClient,
    freshSignInRequested: MutableState<Boolean>,
    appLanguageAccountGen: AtomicInteger,
    appLanguageSavesInFlight: AtomicInteger,
    client: SubtitleClient,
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
    interviewInfoClient: DinnerProfileGetClient,
    language: MutableState<Language>
) {
    // The refresh gets the full set of shared state objects, including screen and
    // sessionExpiredNotice, so whatever it updates along the way lands in the caller's state. The
    // trailing false is a fixed positional argument on every call from here. This is a suspend
    // call, so the mode lookup below does not begin until it returns, and if it throws, neither
    // later step runs.
    val token = refreshAppAuthToken(
        prefs,
        activity,
        appAuthToken,
        googleIdToken,
        userName,
        isStaff,
        sessionClient,
        freshSignInRequested,
        appLanguageAccountGen,
        appLanguageSavesInFlight,
        client,
        activeInterviewLanguageSaveSeq,
        interviewLanguageSaving,
        interviewLanguagePending,
        interviewLanguageConfirmed,
        interviewLanguageSeq,
        appLanguagePickedLocally,
        userEmail,
        userPhoto,
        serverFirstNameCheck,
        ideasAcquisitionDone,
        pendingIdeasInterestsSearch,
        profileStrengthPct,
        activitiesReadiness,
        homeEvents,
        homeEventsForByOthersSeed,
        onboardingPayoffHandOverJob,
        onboardingPayoffHandOverStarted,
        onboardingPayoff,
        profileAcquisition,
        acquisitionSavingSurface,
        acquisitionCompletedSurfaces,
        showActivitiesChip,
        abandonedInterviewLanguageSaveSeqs,
        sessionExpiredNotice,
        screen,
        false,
    )
    // The mode lookup gets the same state objects as the refresh, plus interviewInfoClient and
    // language. It takes the token just returned as its last argument, which ties this lookup to
    // the refresh above. Its result is used only as the mode handed to the interview start.
    val mode = preferredInterviewMode(
        interviewInfoClient,
        language,
        prefs,
        activity,
        appAuthToken,
        googleIdToken,
        userName,
        isStaff,
        sessionClient,
        freshSignInRequested,
        appLanguageAccountGen,
        appLanguageSavesInFlight,
        client,
        activeInterviewLanguageSaveSeq,
        interviewLanguageSaving,
        interviewLanguagePending,
        interviewLanguageConfirmed,
        interviewLanguageSeq,
        appLanguagePickedLocally,
        userEmail,
        userPhoto,
        serverFirstNameCheck,
        ideasAcquisitionDone,
        pendingIdeasInterestsSearch,
        profileStrengthPct,
        activitiesReadiness,
        homeEvents,
        homeEventsForByOthersSeed,
        onboardingPayoffHandOverJob,
        onboardingPayoffHandOverStarted,
        onboardingPayoff,
        profileAcquisition,
        acquisitionSavingSurface,
        acquisitionCompletedSurfaces,
        showActivitiesChip,
        abandonedInterviewLanguageSaveSeqs,
        sessionExpiredNotice,
        screen,
        token,
    )
    // Only the payoff hand-over job, the started flag, the screen state and the mode reach the
    // interview start from this path. Every call passes the same literals "interests" and
    // "ideas_refine", so whatever mode was resolved, this function always opens the interview at
    // that one place.
    startBasicProfileInterview(
        onboardingPayoffHandOverJob,
        onboardingPayoffHandOverStarted,
        screen,
        mode,
        "interests",
        "ideas_refine",
    )
}
