/*
 * Packs the token-refresh dependencies into one object so a caller can trigger refreshAppAuthToken
 * with a single suspend call instead of passing every argument each time. The constructor captures
 * preferences, the activity, the session and subtitle clients, two AtomicInteger counters, a
 * mutable set of abandoned save sequence numbers and many Compose MutableState holders. invoke
 * later hands all of them over in one fixed order. Because the holders are passed as the same
 * object references, anything refreshAppAuthToken writes into them is seen by every other reader
 * of those states, and the counters and set change in place. Construct once, then call invoke from
 * a coroutine whenever a refresh is needed.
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

// Call type for the app-wide token refresh from the MainActivity
// composable. Holds the collaborators by reference so refreshAppAuthToken
// reads the same prefs / Compose state / client instances.
internal class RefreshAppAuthTokenCall(
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
    private val appAuthTokenState: MutableState<String>,
    private val googleIdTokenState: MutableState<String>,
    private val userNameState: MutableState<String>,
    private val isStaffState: MutableState<Boolean>,
    private val sessionClient: SupabaseSessionClient,
    private val freshSignInRequestedState: MutableState<Boolean>,
    private val appLanguageAccountGen: AtomicInteger,
    private val appLanguageSavesInFlight: AtomicInteger,
    private val client: SubtitleClient,
    private val activeInterviewLanguageSaveSeq: MutableState<Int?>,
    private val interviewLanguageSaving: MutableState<Boolean>,
    private val interviewLanguagePending: MutableState<Language?>,
    private val interviewLanguageConfirmed: MutableState<Language?>,
    private val interviewLanguageSeq: MutableState<Int>,
    private val appLanguagePickedLocallyState: MutableState<Boolean>,
    private val userEmailState: MutableState<String>,
    private val userPhotoState: MutableState<String>,
    private val serverFirstNameCheckState: MutableState<ServerFirstNameCheck>,
    private val ideasAcquisitionDoneState: MutableState<Boolean>,
    private val pendingIdeasInterestsSearchState: MutableState<Boolean>,
    private val profileStrengthPctState: MutableState<Int?>,
    private val activitiesReadinessState: MutableState<HostMvpProfileClient.ActivitiesBlock?>,
    private val homeEventsState: MutableState<List<HostMvpProfileClient.HomeEvent>>,
    private val homeEventsForByOthersSeedState: MutableState<List<SpotkaInvitationsClient.Match>?>,
    private val onboardingPayoffHandOverJobState: MutableState<Job?>,
    private val onboardingPayoffHandOverStartedState: MutableState<Boolean>,
    private val onboardingPayoffState: MutableState<HostMvpProfileClient.OnboardingPayoff?>,
    private val profileAcquisitionState: MutableState<ProfileAcquisitionClient.GetResponse?>,
    private val acquisitionSavingSurfaceState: MutableState<String?>,
    private val acquisitionCompletedSurfacesState: MutableState<Set<String>>,
    private val showActivitiesChipState: MutableState<Boolean>,
    private val abandonedInterviewLanguageSaveSeqs: MutableSet<Int>,
    private val sessionExpiredNoticeState: MutableState<Boolean>,
    private val screenState: MutableState<Screen>,
) {
    // Suspends until refreshAppAuthToken finishes and returns its String? result unchanged, so a
    // null from it reaches the caller as null. Arguments are positional, and several neighbours
    // share a type (MutableState<Boolean>, MutableState<Int>, MutableState<Language>), so swapping
    // two of them still compiles but wires in the wrong state. Keep this order matched to
    // refreshAppAuthToken's parameter list when adding or removing a field. The trailing true is a
    // fixed argument that this call path always passes.
    suspend fun invoke(): String? = refreshAppAuthToken(
        prefs, activity, appAuthTokenState, googleIdTokenState,
        userNameState, isStaffState,
        sessionClient,
        freshSignInRequestedState,
        appLanguageAccountGen, appLanguageSavesInFlight, client,
        activeInterviewLanguageSaveSeq,
        interviewLanguageSaving, interviewLanguagePending, interviewLanguageConfirmed,
        interviewLanguageSeq, appLanguagePickedLocallyState,
        userEmailState, userPhotoState, serverFirstNameCheckState,
        ideasAcquisitionDoneState, pendingIdeasInterestsSearchState,
        profileStrengthPctState, activitiesReadinessState,
        homeEventsState, homeEventsForByOthersSeedState,
        onboardingPayoffHandOverJobState, onboardingPayoffHandOverStartedState,
        onboardingPayoffState, profileAcquisitionState,
        acquisitionSavingSurfaceState, acquisitionCompletedSurfacesState, showActivitiesChipState,
        abandonedInterviewLanguageSaveSeqs,
        sessionExpiredNoticeState,
        screenState,
        true,
    )
}

/*
 * Exposes a suspending entry point that refreshes the app auth token by handing every piece of
 * session, language, profile and home-screen state straight to refreshAppAuthToken. Nothing is
 * computed here: each argument is forwarded by position and unchanged, and a literal true is added
 * as the final argument. The MutableState holders and AtomicInteger counters are object
 * references, so anything the callee writes to them is visible to the caller and to any Compose
 * code reading the same holders. The String? result is returned as-is.
 */
/**
 * Must be called from a coroutine because it suspends for the whole of refreshAppAuthToken.
 * Arguments are matched by position, not by name, and many neighbours share a type, such as the
 * several MutableState<Boolean> and MutableState<Int> parameters. If either signature is reordered
 * without the other, the code still compiles but sends values like isStaff or freshSignInRequested
 * into the wrong slots. abandonedInterviewLanguageSaveSeqs is typed as a read-only Set rather than
 * a state holder.
 */
suspend fun refreshAppAuthTokenCall(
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
): String? =
    refreshAppAuthToken(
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
        true,
    )
