/*
 * Turns a token refresh and a user lookup into a single suspend call that yields the signed-in
 * user or null. Every MutableState, counter and set parameter is forwarded unchanged to
 * refreshAppAuthToken. This function itself reads or writes none of them, so any effect on that
 * shared state comes from the refresh step alone. The order is fixed: the refresh must yield a
 * token before fetchUser runs, so a failed refresh never reaches the user lookup.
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
 * Refreshes the app auth token and fetches the signed-in user in one step, returning the user
 * on success or `null` when no token could be obtained or the user fetch failed.
 */
suspend fun refreshAndFetchAuthUser(
    sessionClient: SupabaseSessionClient,
    prefs: SharedPreferences,
    activity: MainActivity,
    appAuthToken: MutableState<String>,
    googleIdToken: MutableState<String>,
    userName: MutableState<String>,
    isStaff: MutableState<Boolean>,
    freshSignInRequested: MutableState<Boolean>,
    appLanguageAccountGen: AtomicInteger,
    appLanguageSavesInFlight: AtomicInteger,
    client: SubtitleClient,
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
    screen: MutableState<Screen>
): SupabaseSessionClient.AuthUser? {
    // Arguments are passed by position, so their order must match refreshAppAuthToken's parameter
    // list exactly. Many neighbouring parameters share a type, such as several
    // MutableState<Boolean> and MutableState<Int>, so a swap would still compile. The trailing
    // false fills that function's last parameter. A null token ends the call here with null, and
    // no fetch is attempted.
    val token = refreshAppAuthToken(
        prefs, activity, appAuthToken, googleIdToken, userName, isStaff, sessionClient,
        freshSignInRequested, appLanguageAccountGen, appLanguageSavesInFlight, client,
        activeInterviewLanguageSaveSeq, interviewLanguageSaving, interviewLanguagePending,
        interviewLanguageConfirmed, interviewLanguageSeq, appLanguagePickedLocally,
        userEmail, userPhoto, serverFirstNameCheck, ideasAcquisitionDone,
        pendingIdeasInterestsSearch, profileStrengthPct, activitiesReadiness,
        homeEvents, homeEventsForByOthersSeed, onboardingPayoffHandOverJob,
        onboardingPayoffHandOverStarted, onboardingPayoff, profileAcquisition,
        acquisitionSavingSurface, acquisitionCompletedSurfaces, showActivitiesChip,
        abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice, screen,
        false
    ) ?: return null
    // The safe cast turns every fetchUser result other than UserResult.Ok into null, so callers
    // see the same null for a failed fetch as for a failed refresh. The token used is the local
    // value just returned, not a fresh read of appAuthToken.
    return (sessionClient.fetchUser(token) as? SupabaseSessionClient.UserResult.Ok)?.user
}
