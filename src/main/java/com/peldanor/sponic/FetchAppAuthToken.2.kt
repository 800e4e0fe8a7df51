/*
 * Provides one suspending entry point that passes a large set of shared Compose state holders,
 * counters, a set and clients to refreshAppAuthToken, unchanged and in a fixed order. The holders
 * are passed by reference, so any writes the callee makes through them are seen at once by
 * whatever UI reads the same state. The only value this wrapper supplies itself is the trailing
 * boolean true. The nullable result comes straight back to the caller.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.HostMvpProfileClient
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SubtitleClient
import com.peldanor.sponic.ui.screens.ServerFirstNameCheck
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicInteger

/**
 * Refreshes the app auth token by handing all captured session and UI state
 * to [refreshAppAuthToken], with its flag set to true.
 */
internal suspend fun fetchAppAuthToken(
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
): String? {
    // The arguments are positional, so their order must match refreshAppAuthToken's parameter list
    // exactly. Many share a type, such as MutableState<Boolean>, MutableState<Int> or
    // MutableState<String?>. Swapping two of them, for example userEmail and userPhoto, would
    // still compile but wire the wrong state. The result, including null, is returned as is, with
    // no retry, check or fallback added here.
    return refreshAppAuthToken(
        prefs, activity, appAuthToken, googleIdToken, userName, isStaff, sessionClient,
        freshSignInRequested, appLanguageAccountGen, appLanguageSavesInFlight, client, activeInterviewLanguageSaveSeq,
        interviewLanguageSaving, interviewLanguagePending, interviewLanguageConfirmed, interviewLanguageSeq,
        appLanguagePickedLocally, userEmail, userPhoto, serverFirstNameCheck, ideasAcquisitionDone,
        pendingIdeasInterestsSearch, profileStrengthPct, activitiesReadiness, homeEvents,
        homeEventsForByOthersSeed, onboardingPayoffHandOverJob, onboardingPayoffHandOverStarted,
        onboardingPayoff, profileAcquisition, acquisitionSavingSurface, acquisitionCompletedSurfaces,
        showActivitiesChip, abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice, screen,
        true,
    )
}
