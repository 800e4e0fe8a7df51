/*
 * Bundles the app's session, language, profile and navigation state into a single callable object
 * of type `suspend () -> String?`, so code that only needs "refresh the token and give me the
 * result" can hold this object rather than the full argument list. Every field stores a reference
 * to a `MutableState` holder, an `AtomicInteger` or a `MutableSet`, not a copied value. Each call
 * therefore sees whatever those holders contain at that moment, and any writes made during the
 * refresh go to the same objects the rest of the app reads. The clients are held the same way and
 * reused on every call. The object keeps no state of its own beyond these references, so it can be
 * invoked any number of times. Because the class is private at top level, Kotlin lets only code in
 * this file name it.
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
 * Suspend callback that refreshes the app auth token, forwarding all captured UI state to
 * [refreshAppAuthToken] with the trailing flag set to `true`.
 */
private class AppAuthTokenRefresher(
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
    private val appAuthToken: MutableState<String>,
    private val googleIdToken: MutableState<String>,
    private val userName: MutableState<String>,
    private val isStaff: MutableState<Boolean>,
    private val sessionClient: SupabaseSessionClient,
    private val freshSignInRequested: MutableState<Boolean>,
    private val appLanguageAccountGen: AtomicInteger,
    private val appLanguageSavesInFlight: AtomicInteger,
    private val subtitleClient: SubtitleClient,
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
) : suspend () -> String? {
    // The result is whatever `refreshAppAuthToken` returns, passed through unchanged. The trailing
    // `true` is positional even though it comes after named arguments. Kotlin only allows that
    // when every named argument before it is already in its declared position. So these names must
    // stay in the callee's parameter order, and `true` binds to the parameter declared right after
    // `screen`. If an argument is reordered, inserted or removed here, or a parameter is added to
    // the callee, the flag either stops compiling or lands on a different parameter.
    override suspend fun invoke(): String? = refreshAppAuthToken(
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
        client = subtitleClient,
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
        true,
    )
}
