/*
 * Wraps a single call to refreshAppAuthToken so that callers can pass the screen's captured state
 * without supplying the trailing Boolean themselves. Every MutableState and AtomicInteger is
 * handed over as the same object, so any write made during the refresh is seen directly by the
 * Compose code and counters holding those references. The function does no work of its own and
 * must be called from a coroutine because it suspends.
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

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Job

/** Runs [refreshAppAuthToken] over the captured screen state with its flag set to `true`. */
internal suspend fun appAuthTokenRefresh(
    prefs: SharedPreferences,
    activity: MainActivity,
    appAuthToken: MutableState<String?>,
    googleIdToken: MutableState<String?>,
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
    userPhoto: MutableState<String?>,
    serverFirstNameCheck: MutableState<ServerFirstNameCheck>,
    ideasAcquisitionDone: MutableState<Boolean>,
    pendingIdeasInterestsSearch: MutableState<Boolean>,
    profileStrengthPct: MutableState<Int>,
    activitiesReadiness: MutableState<HostMvpProfileClient.ActivitiesBlock?>,
    homeEvents: MutableState<List<HostMvpProfileClient.HomeEvent>?>,
    homeEventsForByOthersSeed: MutableState<List<SpotkaInvitationsClient.Match>?>,
    onboardingPayoffHandOverJob: MutableState<Job?>,
    onboardingPayoffHandOverStarted: MutableState<Boolean>,
    onboardingPayoff: MutableState<HostMvpProfileClient.OnboardingPayoff?>,
    profileAcquisition: MutableState<ProfileAcquisitionClient.GetResponse?>,
    acquisitionSavingSurface: MutableState<String?>,
    acquisitionCompletedSurfaces: MutableState<Set<String>>,
    showActivitiesChip: MutableState<Boolean>,
    abandonedInterviewLanguageSaveSeqs: Set<Int>,
    sessionExpiredNotice: MutableState<Boolean>,
    screen: MutableState<Screen>,
): String? {
    // Arguments go by position in the same order as the parameters above. Several share a type,
    // such as isStaff, freshSignInRequested and interviewLanguageSaving as MutableState<Boolean>,
    // so a reordering here would still compile but would route state to the wrong slot. The
    // nullable String result is returned unchanged. Nothing is caught, so any exception or
    // coroutine cancellation from refreshAppAuthToken reaches the caller.
    return refreshAppAuthToken(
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
        true,
    )
}
