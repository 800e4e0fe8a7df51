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
    private val activeInterviewLanguageSaveSeq: MutableState<Int>,
    private val interviewLanguageSaving: MutableState<Boolean>,
    private val interviewLanguagePending: MutableState<Language>,
    private val interviewLanguageConfirmed: MutableState<Language>,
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
    private val homeEventsForByOthersSeedState: MutableState<List<SpotkaInvitationsClient.Match>>,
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
