/*
 * Restores the signed-in session at startup by choosing one of two paths. When SharedPreferences
 * holds a non-blank Supabase refresh token, refreshAppAuthToken is called with the full set of
 * Compose state holders, atomic counters and the screen state, and with false as its last
 * argument. Otherwise the Google ID token held in googleIdToken is exchanged for a session through
 * exchangeGoogleTokenForSession, which receives only the auth token, name and staff state. When
 * neither token is usable, nothing is called and every passed state is left as it was.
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
 * Session-restore step of startup.
 *
 * Refresh-token-first: a stored Supabase refresh token is used to refresh the in-app session. Only when
 * there is none is the held Google ID token exchanged for a session.
 */
internal suspend fun sessionRestore(
    prefs: SharedPreferences,
    activity: MainActivity,
    appAuthToken: androidx.compose.runtime.MutableState<String>,
    googleIdToken: androidx.compose.runtime.MutableState<String>,
    userName: androidx.compose.runtime.MutableState<String>,
    isStaff: androidx.compose.runtime.MutableState<Boolean>,
    sessionClient: SupabaseSessionClient,
    freshSignInRequested: androidx.compose.runtime.MutableState<Boolean>,
    appLanguageAccountGen: java.util.concurrent.atomic.AtomicInteger,
    appLanguageSavesInFlight: java.util.concurrent.atomic.AtomicInteger,
    client: SubtitleClient,
    activeInterviewLanguageSaveSeq: androidx.compose.runtime.MutableState<Int?>,
    interviewLanguageSaving: androidx.compose.runtime.MutableState<Boolean>,
    interviewLanguagePending: androidx.compose.runtime.MutableState<Language?>,
    interviewLanguageConfirmed: androidx.compose.runtime.MutableState<Language?>,
    interviewLanguageSeq: androidx.compose.runtime.MutableState<Int>,
    appLanguagePickedLocally: androidx.compose.runtime.MutableState<Boolean>,
    userEmail: androidx.compose.runtime.MutableState<String>,
    userPhoto: androidx.compose.runtime.MutableState<String>,
    serverFirstNameCheck: androidx.compose.runtime.MutableState<ServerFirstNameCheck>,
    ideasAcquisitionDone: androidx.compose.runtime.MutableState<Boolean>,
    pendingIdeasInterestsSearch: androidx.compose.runtime.MutableState<Boolean>,
    profileStrengthPct: androidx.compose.runtime.MutableState<Int?>,
    activitiesReadiness: androidx.compose.runtime.MutableState<HostMvpProfileClient.ActivitiesBlock?>,
    homeEvents: androidx.compose.runtime.MutableState<List<HostMvpProfileClient.HomeEvent>>,
    homeEventsForByOthersSeed: androidx.compose.runtime.MutableState<List<SpotkaInvitationsClient.Match>?>,
    onboardingPayoffHandOverJob: androidx.compose.runtime.MutableState<Job?>,
    onboardingPayoffHandOverStarted: androidx.compose.runtime.MutableState<Boolean>,
    onboardingPayoff: androidx.compose.runtime.MutableState<HostMvpProfileClient.OnboardingPayoff?>,
    profileAcquisition: androidx.compose.runtime.MutableState<ProfileAcquisitionClient.GetResponse?>,
    acquisitionSavingSurface: androidx.compose.runtime.MutableState<String?>,
    acquisitionCompletedSurfaces: androidx.compose.runtime.MutableState<Set<String>>,
    showActivitiesChip: androidx.compose.runtime.MutableState<Boolean>,
    abandonedInterviewLanguageSaveSeqs: MutableSet<Int>,
    sessionExpiredNotice: androidx.compose.runtime.MutableState<Boolean>,
    screen: androidx.compose.runtime.MutableState<Screen>,
) {
    // The null default makes a missing key read as null, so the isNullOrBlank check below treats a
    // missing, empty or whitespace-only value the same way.
    val storedRefreshToken = prefs.getString("supabase_refresh_token", null)
    // The refresh token takes precedence over any held Google ID token. While it is non-blank,
    // googleIdToken is never read, and this call does not fall back to the Google path even if the
    // refresh does not succeed.
    if (!storedRefreshToken.isNullOrBlank()) {
        // Refresh-token path; the trailing flag is passed as false on cold start.
        refreshAppAuthToken(prefs, activity, appAuthToken, googleIdToken, userName, isStaff, sessionClient,
            freshSignInRequested, appLanguageAccountGen, appLanguageSavesInFlight, client, activeInterviewLanguageSaveSeq,
            interviewLanguageSaving, interviewLanguagePending, interviewLanguageConfirmed, interviewLanguageSeq,
            appLanguagePickedLocally, userEmail, userPhoto, serverFirstNameCheck, ideasAcquisitionDone,
            pendingIdeasInterestsSearch, profileStrengthPct, activitiesReadiness, homeEvents,
            homeEventsForByOthersSeed, onboardingPayoffHandOverJob, onboardingPayoffHandOverStarted,
            onboardingPayoff, profileAcquisition, acquisitionSavingSurface, acquisitionCompletedSurfaces,
            showActivitiesChip, abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice, screen,
            false)
    } else {
        // No refresh token: exchange the held Google ID token for an in-app session.
        val gTok = googleIdToken.value
        // gTok captures googleIdToken.value once, so the blank check and the exchange see the same
        // string. A null or blank value skips the exchange and leaves appAuthToken untouched by
        // this function. For example, with no stored refresh token and no Google sign-in yet,
        // sessionRestore returns without calling either helper.
        if (!gTok.isNullOrBlank()) exchangeGoogleTokenForSession(sessionClient, activity, prefs, appAuthToken, userName, isStaff, gTok)
    }
}
