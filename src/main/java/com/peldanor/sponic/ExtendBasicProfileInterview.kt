/*
 * Moves a signed-in user into the basic profile interview in three sequential suspend steps. The
 * value returned by the token step feeds the mode lookup, and the mode it yields becomes the
 * interview's initial input mode, so the steps cannot be reordered without breaking that data
 * flow. The first two steps get the same large set of state holders, including the language-save
 * counters, screen and sessionExpiredNotice, so either of them can change app-wide UI state.
 * Nothing is caught here: an exception from any step ends the function before the later steps run.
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
 * Extends the basic profile through the interview:
 * 1) refresh session, 2) resolve the preferred interview mode, 3) open the interview.
 */
internal suspend fun extendBasicProfileInterview(
    entryPoint: String,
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
    language: MutableState<Language>,
) {
    // Obtains the token that the next step receives as token, in addition to the appAuthToken
    // holder that both calls are given. force is passed as false, so a held
    // token that is still valid is reused; any handling of a missing session is left to
    // refreshAppAuthToken and the screen and sessionExpiredNotice holders it receives. All of the
    // interview-language state is forwarded unchanged, along with
    // abandonedInterviewLanguageSaveSeqs, which this function takes as a plain read-only Set
    // rather than a MutableState.
    val token = refreshAppAuthToken(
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
        force = false,
    )
    // Resolves the interview's starting input mode through interviewInfoClient. It receives every
    // parameter the refresh took except force, together with the token just
    // returned and language, which is passed only to this call. The result is not checked or
    // defaulted here; whatever this call returns goes straight into startBasicProfileInterview as
    // initialInputMode.
    val preferredMode = preferredInterviewMode(
        interviewInfoClient = interviewInfoClient,
        appAuthToken = appAuthToken,
        prefs = prefs,
        activity = activity,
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
        token = token,
        language = language,
    )
    // Only the two onboarding payoff hand-over holders and screen are shared with this final step.
    // entryPoint is not used by either earlier call, so the caller's value reaches only the
    // interview start. preferredMode is passed on unchanged as initialInputMode.
    startBasicProfileInterview(
        onboardingPayoffHandOverJob = onboardingPayoffHandOverJob,
        onboardingPayoffHandOverStarted = onboardingPayoffHandOverStarted,
        screen = screen,
        mode = preferredMode,
        entryPoint = entryPoint,
    )
}
