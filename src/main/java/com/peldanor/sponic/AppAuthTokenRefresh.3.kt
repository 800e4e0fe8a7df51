/*
 * Bundles the root screen's session, language, profile and onboarding state holders into one
 * object, so callers can refresh the app auth token with a single no-argument call. The
 * constructor keeps the holder objects themselves, not the values in them: the MutableState
 * instances, both AtomicInteger counters and the MutableSet of abandoned save sequence numbers.
 * Each call therefore reads whatever they contain at that moment, and anything
 * `refreshAppAuthToken` writes into them lands in the same state the rest of the app observes. The
 * instance stays usable across any number of calls, because it holds no state of its own beyond
 * these references.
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

/**
 * Runs `refreshAppAuthToken` over the shared root state, with its final flag
 * set to true, and returns the resulting token.
 */
class AppAuthTokenRefresh(
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
    private val appAuthToken: MutableState<String?>,
    private val googleIdToken: MutableState<String?>,
    private val userName: MutableState<String?>,
    private val isStaff: MutableState<Boolean>,
    private val sessionClient: SupabaseSessionClient,
    private val freshSignInRequested: MutableState<Boolean>,
    private val appLanguageAccountGen: AtomicInteger,
    private val appLanguageSavesInFlight: AtomicInteger,
    private val client: SubtitleClient,
    private val activeInterviewLanguageSaveSeq: MutableState<Int>,
    private val interviewLanguageSaving: MutableState<Boolean>,
    private val interviewLanguagePending: MutableState<Language?>,
    private val interviewLanguageConfirmed: MutableState<Language?>,
    private val interviewLanguageSeq: MutableState<Int>,
    private val appLanguagePickedLocally: MutableState<Boolean>,
    private val userEmail: MutableState<String?>,
    private val userPhoto: MutableState<String?>,
    private val serverFirstNameCheck: MutableState<ServerFirstNameCheck>,
    private val ideasAcquisitionDone: MutableState<Boolean>,
    private val pendingIdeasInterestsSearch: MutableState<Boolean>,
    private val profileStrengthPct: MutableState<Int?>,
    private val activitiesReadiness: MutableState<HostMvpProfileClient.ActivitiesBlock?>,
    private val homeEvents: MutableState<List<HostMvpProfileClient.HomeEvent>?>,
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
) {
    // Because this is a suspend operator, it must run inside a coroutine, and callers write
    // `refresh()` on the instance instead of naming a method. Every parameter is passed by name
    // from the field of the same name, so reordering the constructor cannot shift values into the
    // wrong slots. `clearSessionOnFailure` is the only argument not taken from a field. It is
    // fixed at true, so every call made through this class passes it. A caller that needs a
    // different value must call `refreshAppAuthToken` directly with its own arguments. The
    // nullable result comes straight from that function, unchanged.
    suspend operator fun invoke(): String? = refreshAppAuthToken(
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
        clearSessionOnFailure = true,
    )
}
