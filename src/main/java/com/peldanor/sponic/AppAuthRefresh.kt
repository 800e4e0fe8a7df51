/*
 * Gathers the many pieces of shared Compose state, preferences, atomic counters and clients that a
 * token refresh touches into one callable object, so callers can refresh with a plain call instead
 * of repeating a long argument list. The constructor only stores references. The same MutableState
 * and AtomicInteger instances are the ones other code holds, so anything refreshAppAuthToken
 * writes through them is seen wherever those holders are read. The class keeps no state of its own
 * between calls, and each invocation forwards the current holders unchanged.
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
 * Suspend block that refreshes the app auth token, forwarding all captured
 * session and UI state to [refreshAppAuthToken].
 */
internal class AppAuthRefresh(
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
) {
    // Arguments are matched by position, and many neighbours share a type (several
    // MutableState<Boolean> or MutableState<String?>), so swapping two of them still compiles
    // while wiring the wrong state. Keep this order aligned with refreshAppAuthToken's parameters.
    // The final argument is always the literal true, never taken from the constructor. The String?
    // result is returned to the caller untouched.
    suspend operator fun invoke(): String? = refreshAppAuthToken(
        prefs, activity,
        appAuthToken, googleIdToken, userName, isStaff,
        sessionClient, freshSignInRequested,
        appLanguageAccountGen, appLanguageSavesInFlight,
        client,
        activeInterviewLanguageSaveSeq, interviewLanguageSaving,
        interviewLanguagePending, interviewLanguageConfirmed,
        interviewLanguageSeq, appLanguagePickedLocally,
        userEmail, userPhoto,
        serverFirstNameCheck, ideasAcquisitionDone, pendingIdeasInterestsSearch,
        profileStrengthPct, activitiesReadiness, homeEvents, homeEventsForByOthersSeed,
        onboardingPayoffHandOverJob, onboardingPayoffHandOverStarted, onboardingPayoff,
        profileAcquisition, acquisitionSavingSurface, acquisitionCompletedSurfaces,
        showActivitiesChip, abandonedInterviewLanguageSaveSeqs,
        sessionExpiredNotice, screen,
        true,
    )
}
