/*
 * Starts the basic-profile interview by chaining three steps: getting an app auth token, choosing
 * an interview mode with that token, and launching the interview in that mode. InterviewStartup
 * captures the caller's preferences, activity, clients and many Compose MutableState holders once,
 * so one suspend call can hand the same shared state to each step. The holders are passed by
 * reference, so anything the helpers write into them is seen by the caller's UI state. The steps
 * must run in this order because each one uses the result of the step before it.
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
 * Bundles the dependencies so the startup sequence can be run by calling the instance. It keeps no
 * state of its own beyond these references, and the MutableState holders and the mutable set still
 * belong to the caller.
 */
class InterviewStartup(
    private val preferences: SharedPreferences,
    private val activity: MainActivity,
    private val appAuthToken: MutableState<String>,
    private val googleIdToken: MutableState<String>,
    private val userName: MutableState<String>,
    private val isStaff: MutableState<Boolean>,
    private val sessionClient: SupabaseSessionClient,
    private val freshSignInRequested: MutableState<Boolean>,
    private val appLanguageAccountGen: AtomicInteger,
    private val appLanguageSavesInFlight: AtomicInteger,
    private val client: SubtitleClient,
    private val activeInterviewLanguageSaveSeq: MutableState<Int?>,
    private val interviewLanguageSaving: MutableState<Boolean>,
    private val interviewLanguagePending: MutableState<Language?>,
    private val interviewLanguageConfirmed: MutableState<Language?>,
    private val interviewLanguageSeq: MutableState<Int>,
    private val appLanguagePickedLocally: MutableState<Boolean>,
    private val userEmail: MutableState<String>,
    private val userPhoto: MutableState<String>,
    private val serverFirstNameCheck: MutableState<ServerFirstNameCheck>,
    private val ideasAcquisitionDone: MutableState<Boolean>,
    private val pendingIdeasInterestsSearch: MutableState<Boolean>,
    private val profileStrengthPct: MutableState<Int?>,
    private val activitiesReadiness: MutableState<HostMvpProfileClient.ActivitiesBlock?>,
    private val homeEvents: MutableState<List<HostMvpProfileClient.HomeEvent>>,
    private val homeEventsForByOthersSeed: MutableState<List<SpotkaInvitationsClient.Match>?>,
    private val onboardingPayoffHandOverJob: MutableState<Job?>,
    private val onboardingPayoffHandOverStarted: MutableState<Boolean>,
    private val onboardingPayoff: MutableState<HostMvpProfileClient.OnboardingPayoff?>,
    private val profileAcquisition: MutableState<ProfileAcquisitionClient.GetResponse?>,
    private val acquisitionSavingSurface: MutableState<String?>,
    private val acquisitionCompletedSurfaces: MutableState<Set<String>>,
    private val showActivitiesChip: MutableState<Boolean>,
    private val abandonedInterviewLanguageSaveSeqs: MutableSet<Int>,
    private val sessionExpiredNotice: MutableState<Boolean>,
    private val screen: MutableState<Screen>,
    private val interviewInfoClient: DinnerProfileGetClient,
    private val language: MutableState<Language>,
) {
    // As an operator invoke, an instance is called like a function, for example
    // interviewStartup(), and as a suspend function it must run inside a coroutine. Each step is
    // awaited before the next begins, so an exception thrown by an earlier step stops the later
    // ones from running.
    suspend operator fun invoke() {
        // Refreshes the app auth token without forcing a new sign-in.
        val token = refreshAppAuthToken(
            preferences, activity, appAuthToken, googleIdToken, userName, isStaff, sessionClient,
            freshSignInRequested, appLanguageAccountGen, appLanguageSavesInFlight, client,
            activeInterviewLanguageSaveSeq, interviewLanguageSaving, interviewLanguagePending,
            interviewLanguageConfirmed, interviewLanguageSeq, appLanguagePickedLocally, userEmail, userPhoto,
            serverFirstNameCheck, ideasAcquisitionDone, pendingIdeasInterestsSearch, profileStrengthPct,
            activitiesReadiness, homeEvents, homeEventsForByOthersSeed, onboardingPayoffHandOverJob,
            onboardingPayoffHandOverStarted, onboardingPayoff, profileAcquisition, acquisitionSavingSurface,
            acquisitionCompletedSurfaces, showActivitiesChip, abandonedInterviewLanguageSaveSeqs,
            sessionExpiredNotice, screen, false,
        )
        // The token from the refresh step goes in as the last argument, which is why this call
        // cannot move ahead of it. This step also takes interviewInfoClient and language, which
        // the refresh step does not get, and its result goes straight into
        // startBasicProfileInterview.
        val mode = preferredInterviewMode(
            interviewInfoClient, language, preferences, activity, appAuthToken, googleIdToken, userName, isStaff,
            sessionClient, freshSignInRequested, appLanguageAccountGen, appLanguageSavesInFlight, client,
            activeInterviewLanguageSaveSeq, interviewLanguageSaving, interviewLanguagePending,
            interviewLanguageConfirmed, interviewLanguageSeq, appLanguagePickedLocally, userEmail, userPhoto,
            serverFirstNameCheck, ideasAcquisitionDone, pendingIdeasInterestsSearch, profileStrengthPct,
            activitiesReadiness, homeEvents, homeEventsForByOthersSeed, onboardingPayoffHandOverJob,
            onboardingPayoffHandOverStarted, onboardingPayoff, profileAcquisition, acquisitionSavingSurface,
            acquisitionCompletedSurfaces, showActivitiesChip, abandonedInterviewLanguageSaveSeqs,
            sessionExpiredNotice, screen, token,
        )
        // Only the onboarding hand-over job and started flag, the screen holder and the chosen
        // mode are passed here. The thread tag is the fixed "message_thread" on every run, so two
        // startups differ only by mode and the shared state.
        startBasicProfileInterview(
            onboardingPayoffHandOverJob = onboardingPayoffHandOverJob,
            onboardingPayoffHandOverStarted = onboardingPayoffHandOverStarted,
            screen = screen,
            mode = mode,
            entryPoint = "message_thread",
        )
    }
}
