/*
 * Exposes a suspending entry point that refreshes the app auth token by handing every piece of
 * session, language, profile and home-screen state straight to refreshAppAuthToken. Nothing is
 * computed here: each argument is forwarded by position and unchanged, and a literal true is added
 * as the final argument. The MutableState holders and AtomicInteger counters are object
 * references, so anything the callee writes to them is visible to the caller and to any Compose
 * code reading the same holders. The String? result is returned as-is.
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
