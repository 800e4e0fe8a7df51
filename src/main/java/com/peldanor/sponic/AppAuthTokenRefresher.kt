/*
 * Holds every account, language, profile, home-feed and navigation value that a token refresh
 * takes, so a caller can run a refresh with a bare call instead of passing thirty-six arguments
 * each time. Each constructor value is kept as a private reference and handed on by name,
 * unchanged, to refreshAppAuthToken on every invocation. The Compose MutableState holders and
 * AtomicInteger counters are shared objects, so the refresh works on the same instances the rest
 * of the app holds, and anything written through them is seen there. The class keeps no state of
 * its own beyond these references.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.HostMvpProfileClient
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SubtitleClient
import com.peldanor.sponic.ui.screens.ServerFirstNameCheck
import kotlinx.coroutines.Job

/**
 * Suspend wrapper that calls refreshAppAuthToken with the captured state
 * and the trailing flag set to true.
 */
internal class AppAuthTokenRefresher(
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
    private val appAuthToken: androidx.compose.runtime.MutableState<String>,
    private val googleIdToken: androidx.compose.runtime.MutableState<String>,
    private val userName: androidx.compose.runtime.MutableState<String>,
    private val isStaff: androidx.compose.runtime.MutableState<Boolean>,
    private val sessionClient: SupabaseSessionClient,
    private val freshSignInRequested: androidx.compose.runtime.MutableState<Boolean>,
    private val appLanguageAccountGen: java.util.concurrent.atomic.AtomicInteger,
    private val appLanguageSavesInFlight: java.util.concurrent.atomic.AtomicInteger,
    private val client: SubtitleClient,
    private val activeInterviewLanguageSaveSeq: androidx.compose.runtime.MutableState<Int?>,
    private val interviewLanguageSaving: androidx.compose.runtime.MutableState<Boolean>,
    private val interviewLanguagePending: androidx.compose.runtime.MutableState<Language?>,
    private val interviewLanguageConfirmed: androidx.compose.runtime.MutableState<Language?>,
    private val interviewLanguageSeq: androidx.compose.runtime.MutableState<Int>,
    private val appLanguagePickedLocally: androidx.compose.runtime.MutableState<Boolean>,
    private val userEmail: androidx.compose.runtime.MutableState<String>,
    private val userPhoto: androidx.compose.runtime.MutableState<String>,
    private val serverFirstNameCheck: androidx.compose.runtime.MutableState<ServerFirstNameCheck>,
    private val ideasAcquisitionDone: androidx.compose.runtime.MutableState<Boolean>,
    private val pendingIdeasInterestsSearch: androidx.compose.runtime.MutableState<Boolean>,
    private val profileStrengthPct: androidx.compose.runtime.MutableState<Int?>,
    private val activitiesReadiness: androidx.compose.runtime.MutableState<HostMvpProfileClient.ActivitiesBlock?>,
    private val homeEvents: androidx.compose.runtime.MutableState<List<HostMvpProfileClient.HomeEvent>>,
    private val homeEventsForByOthersSeed: androidx.compose.runtime.MutableState<List<SpotkaInvitationsClient.Match>?>,
    private val onboardingPayoffHandOverJob: androidx.compose.runtime.MutableState<Job?>,
    private val onboardingPayoffHandOverStarted: androidx.compose.runtime.MutableState<Boolean>,
    private val onboardingPayoff: androidx.compose.runtime.MutableState<HostMvpProfileClient.OnboardingPayoff?>,
    private val profileAcquisition: androidx.compose.runtime.MutableState<ProfileAcquisitionClient.GetResponse?>,
    private val acquisitionSavingSurface: androidx.compose.runtime.MutableState<String?>,
    private val acquisitionCompletedSurfaces: androidx.compose.runtime.MutableState<Set<String>>,
    private val showActivitiesChip: androidx.compose.runtime.MutableState<Boolean>,
    private val abandonedInterviewLanguageSaveSeqs: MutableSet<Int>,
    private val sessionExpiredNotice: androidx.compose.runtime.MutableState<Boolean>,
    private val screen: androidx.compose.runtime.MutableState<Screen>,
) {
    // As an operator invoke, an instance is called like a function, for example refresher(), from
    // any coroutine, and it returns exactly what refreshAppAuthToken returns, a nullable String.
    // Only the state holders are captured, not their contents, so each call passes along whatever
    // the holders contain when it runs. The abandonedInterviewLanguageSaveSeqs set reference and
    // the possibly null sessionClient stay fixed from construction.
    // force is the one argument not taken from the constructor, so
    // every call made through this class sets it to true. Code that needs it false must call
    // refreshAppAuthToken directly.
    suspend operator fun invoke(): String? =
    refreshAppAuthToken(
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
        force = true,
    )
}
