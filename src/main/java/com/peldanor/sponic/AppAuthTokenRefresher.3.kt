/*
 * Bundles everything a sign-in token refresh needs into one object that can be called with no
 * arguments. The constructor captures preferences, the activity, the session and subtitle clients,
 * two AtomicInteger counters and many Compose MutableState holders, and invoke hands them all,
 * unchanged and in a fixed order, to refreshAppAuthToken along with a trailing true. Because
 * holders and counters are passed rather than their current values, each call sees whatever state
 * the UI holds at that moment, and the shared AtomicInteger counters remain shared with their
 * other users.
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
 * Holds references only and does no work of its own, so building one is cheap and it may be
 * invoked any number of times. abandonedInterviewLanguageSaveSeqs is the one plain Set rather than
 * a MutableState, so the instance keeps whichever Set reference it was built with.
 */
class AppAuthTokenRefresher(private val prefs: SharedPreferences, private val activity: MainActivity, private val appAuthToken: MutableState<String?>, private val googleIdToken: MutableState<String?>, private val userName: MutableState<String>, private val isStaff: MutableState<Boolean>, private val sessionClient: SupabaseSessionClient, private val freshSignInRequested: MutableState<Boolean>, private val appLanguageAccountGen: AtomicInteger, private val appLanguageSavesInFlight: AtomicInteger, private val client: SubtitleClient, private val activeInterviewLanguageSaveSeq: MutableState<Int>, private val interviewLanguageSaving: MutableState<Boolean>, private val interviewLanguagePending: MutableState<Language>, private val interviewLanguageConfirmed: MutableState<Language>, private val interviewLanguageSeq: MutableState<Int>, private val appLanguagePickedLocally: MutableState<Boolean>, private val userEmail: MutableState<String>, private val userPhoto: MutableState<String?>, private val serverFirstNameCheck: MutableState<ServerFirstNameCheck>, private val ideasAcquisitionDone: MutableState<Boolean>, private val pendingIdeasInterestsSearch: MutableState<Boolean>, private val profileStrengthPct: MutableState<Int>, private val activitiesReadiness: MutableState<HostMvpProfileClient.ActivitiesBlock?>, private val homeEvents: MutableState<List<HostMvpProfileClient.HomeEvent>>, private val homeEventsForByOthersSeed: MutableState<List<SpotkaInvitationsClient.Match>>, private val onboardingPayoffHandOverJob: MutableState<Job?>, private val onboardingPayoffHandOverStarted: MutableState<Boolean>, private val onboardingPayoff: MutableState<HostMvpProfileClient.OnboardingPayoff?>, private val profileAcquisition: MutableState<ProfileAcquisitionClient.GetResponse?>, private val acquisitionSavingSurface: MutableState<String?>, private val acquisitionCompletedSurfaces: MutableState<Set<String>>, private val showActivitiesChip: MutableState<Boolean>, private val abandonedInterviewLanguageSaveSeqs: Set<Int>, private val sessionExpiredNotice: MutableState<Boolean>, private val screen: MutableState<Screen>) {
    // Arguments are positional and several neighbours share a type, such as the many
    // MutableState<Boolean> holders, so swapping two of them would still compile but would bind
    // the wrong state. The list must stay in the exact parameter order of refreshAppAuthToken. The
    // last argument is always the literal true.
    suspend operator fun invoke() = refreshAppAuthToken(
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
        true
    )
}
