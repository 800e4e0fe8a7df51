/*
 * Waits two seconds, then refreshes the app auth token through refreshAppAuthToken, handing it the
 * whole session state. With the returned token it fetches the host profile to fill in the
 * onboarding payoff, the home events and their pending flag. It then moves to the OnboardingPayoff
 * screen, but only if the user is still in a voice or text interview and the payoff has content. A
 * blank token or any fetch result other than Ok leaves state as it was, so the switch then depends
 * on a payoff that was already held.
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
import com.peldanor.sponic.ui.screens.payoffHasContent
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Most parameters are only forwarded to refreshAppAuthToken; screen, onboardingPayoff, homeEvents
 * and homeEventsPending are also read or written here.
 */
internal suspend fun handOverToOnboardingPayoff(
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
    homeEventsPending: MutableState<Boolean>,
) {
    // Short grace before re-fetching the profile.
    delay(2_000L)
    // The fetch below uses the token returned here rather than reading appAuthToken.value.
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
        subtitleClient,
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
    // Load the payoff and home events so the payoff screen has data.
    val token2 = token
    // A null or blank token skips the request entirely, and the screen check below then runs on
    // the payoff already held.
    if (!token2.isNullOrBlank()) {
        val hostClient = HostMvpProfileClient()
        when (val r = hostClient.fetchProfile(token2)) {
            is HostMvpProfileClient.Result.Ok -> {
                // A null payoff in the response doesn't clear one set earlier.
                r.response.onboarding_payoff?.let { onboardingPayoff.value = it }
                // An empty home_events list keeps the events already held instead of overwriting
                // them.
                if (r.response.home_events.isNotEmpty()) {
                    homeEvents.value = r.response.home_events
                }
                // Unlike the list, home_events_pending is always copied from an Ok response, even
                // when home_events is empty.
                homeEventsPending.value = r.response.home_events_pending
            }
            // Any other result leaves the state unchanged.
            else -> Unit
        }
    }
    // Only switch if the user is still on the interview.
    if ((screen.value is Screen.VoiceHost || screen.value is Screen.TextInterview) && payoffHasContent(onboardingPayoff.value)) {
        // If the user left the interview during the delay or the fetch, the screen is left alone.
        screen.value = Screen.OnboardingPayoff
    }
}
