/*
 * The token refresh that persistCustomInterest falls back on when it has no usable token or the
 * server rejected the one it sent. It keeps the session, language, profile, onboarding and
 * navigation state holders of PersistCustomInterestAction and, on each invocation, hands them to
 * refreshAppAuthToken with a forced refresh, returning the new token or null.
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

/** Forced token refresh over the shared state, used as persistCustomInterest's refreshAuthToken. */
internal class PersistCustomInterestFailure(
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
) : suspend () -> String? {
    // Each call starts a new forced refresh and returns refreshAppAuthToken's result unchanged;
    // nothing is cached between calls, so calling it twice refreshes twice. The holders are passed
    // by position, in the same order as the refresh call in preferredInterviewMode. Reordering
    // them can still compile wherever two neighbours share a type, such as isStaffState and
    // freshSignInRequestedState, and the refresh would then write into the wrong state. Only force
    // is named.
    override suspend fun invoke(): String? = refreshAppAuthToken(
        prefs, activity, appAuthTokenState, googleIdTokenState, userNameState, isStaffState,
        sessionClient, freshSignInRequestedState, appLanguageAccountGen, appLanguageSavesInFlight,
        client, activeInterviewLanguageSaveSeq, interviewLanguageSaving, interviewLanguagePending,
        interviewLanguageConfirmed, interviewLanguageSeq, appLanguagePickedLocallyState,
        userEmailState, userPhotoState, serverFirstNameCheckState, ideasAcquisitionDoneState,
        pendingIdeasInterestsSearchState, profileStrengthPctState, activitiesReadinessState,
        homeEventsState, homeEventsForByOthersSeedState, onboardingPayoffHandOverJobState,
        onboardingPayoffHandOverStartedState, onboardingPayoffState, profileAcquisitionState,
        acquisitionSavingSurfaceState, acquisitionCompletedSurfacesState, showActivitiesChipState,
        abandonedInterviewLanguageSaveSeqs, sessionExpiredNoticeState, screenState,
        force = true,
    )
}
