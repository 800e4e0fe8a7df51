/*
 * Starts the profile interview from the ideas refine surface in three steps: get an app token,
 * pick an interview mode with that token, then hand off to the interview starter. The steps run
 * one after another inside a single suspend call, so each step waits for the one before it to
 * finish. Almost every parameter is shared Compose state, a counter or a set that is passed
 * through unchanged. This lets the token refresh and the mode lookup read and update the same
 * session state that the rest of the app observes.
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

// Refreshes the app token without routing to login, then opens the basic
// profile interview in the preferred mode for the "ideas_refine" surface.
internal suspend fun startIdeasRefineInterview(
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
    interviewInfoClient: DinnerProfileGetClient,
    language: MutableState<Language>,
) {
    // The token returned here is passed to the mode lookup below, so this call must run first. The
    // arguments are positional, and many share a type: userName, userEmail, appAuthToken and
    // googleIdToken are all MutableState<String>. A swapped pair would still compile, so keep this
    // order matched to the parameters of refreshAppAuthToken.
    val token = refreshAppAuthToken(
        prefs, activity, appAuthToken, googleIdToken, userName, isStaff,
        sessionClient, freshSignInRequested,
        appLanguageAccountGen, appLanguageSavesInFlight, subtitleClient,
        activeInterviewLanguageSaveSeq, interviewLanguageSaving,
        interviewLanguagePending, interviewLanguageConfirmed,
        interviewLanguageSeq, appLanguagePickedLocally, userEmail,
        userPhoto, serverFirstNameCheck, ideasAcquisitionDone,
        pendingIdeasInterestsSearch, profileStrengthPct,
        activitiesReadiness, homeEvents, homeEventsForByOthersSeed,
        onboardingPayoffHandOverJob, onboardingPayoffHandOverStarted,
        onboardingPayoff, profileAcquisition, acquisitionSavingSurface,
        acquisitionCompletedSurfaces, showActivitiesChip,
        abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice, screen,
        force = false
    )
    // Takes the interview info client and the current language first, then the same shared state
    // list, with the fresh token added last. The mode it returns goes straight to the starter
    // below. The same caution about positional order applies here.
    val mode = preferredInterviewMode(
        interviewInfoClient, language, prefs, activity, appAuthToken,
        googleIdToken, userName, isStaff, sessionClient, freshSignInRequested,
        appLanguageAccountGen, appLanguageSavesInFlight, subtitleClient,
        activeInterviewLanguageSaveSeq, interviewLanguageSaving,
        interviewLanguagePending, interviewLanguageConfirmed,
        interviewLanguageSeq, appLanguagePickedLocally, userEmail,
        userPhoto, serverFirstNameCheck, ideasAcquisitionDone,
        pendingIdeasInterestsSearch, profileStrengthPct,
        activitiesReadiness, homeEvents, homeEventsForByOthersSeed,
        onboardingPayoffHandOverJob, onboardingPayoffHandOverStarted,
        onboardingPayoff, profileAcquisition, acquisitionSavingSurface,
        acquisitionCompletedSurfaces, showActivitiesChip,
        abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice, screen, token
    )
    // Only the payoff hand-over job, its started flag, the screen state and the chosen mode are
    // passed on. The fixed surface label marks this launch as coming from ideas refine.
    startBasicProfileInterview(
        onboardingPayoffHandOverJob, onboardingPayoffHandOverStarted, screen,
        mode, entryPoint = "ideas_refine"
    )
}
