/*
 * Picks the input mode a Fern interview opens in: the member's last interaction mode as
 * dinner-profile-get reports it, so someone who last typed starts in text and everyone else starts
 * in voice. A stale token is refreshed once through refreshAppAuthToken over the shared session
 * state; any other failure falls back to voice, so an interview can always start.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.DinnerProfileGetClient
import com.peldanor.sponic.network.HostMvpProfileClient
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SubtitleClient
import com.peldanor.sponic.ui.screens.ServerFirstNameCheck
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job

/** Interview input mode for typing with Fern. */
internal const val INTERVIEW_MODE_TEXT = "text"

/** Interview input mode for talking with Fern; the default. */
internal const val INTERVIEW_MODE_VOICE = "voice"

/**
 * Returns "text" when the member's last interview interaction was typed, otherwise "voice".
 * [token] is the access token the caller just refreshed; a blank one skips the lookup.
 */
internal suspend fun preferredInterviewMode(
    interviewInfoClient: DinnerProfileGetClient,
    language: MutableState<Language>,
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
    screen: MutableState<Screen>,
    token: String?,
): String {
    val firstToken = token?.takeIf { it.isNotBlank() } ?: return INTERVIEW_MODE_VOICE
    var result = interviewInfoClient.fetchProfile(firstToken, language.value.code)
    // Only an auth failure is worth a forced refresh; the retry uses the new token once.
    if (result is DinnerProfileGetClient.Result.Error &&
        (result.statusCode == 401 || result.errorCode == "invalid_token")
    ) {
        val fresh = refreshAppAuthToken(
            prefs, activity, appAuthToken, googleIdToken, userName, isStaff, sessionClient,
            freshSignInRequested, appLanguageAccountGen, appLanguageSavesInFlight, client,
            activeInterviewLanguageSaveSeq, interviewLanguageSaving, interviewLanguagePending,
            interviewLanguageConfirmed, interviewLanguageSeq, appLanguagePickedLocally, userEmail,
            userPhoto, serverFirstNameCheck, ideasAcquisitionDone, pendingIdeasInterestsSearch,
            profileStrengthPct, activitiesReadiness, homeEvents, homeEventsForByOthersSeed,
            onboardingPayoffHandOverJob, onboardingPayoffHandOverStarted, onboardingPayoff,
            profileAcquisition, acquisitionSavingSurface, acquisitionCompletedSurfaces,
            showActivitiesChip, abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice, screen,
            true,
        )
        if (!fresh.isNullOrBlank()) {
            result = interviewInfoClient.fetchProfile(fresh, language.value.code)
        }
    }
    val lastMode = (result as? DinnerProfileGetClient.Result.Ok)?.response?.last_interaction_mode
    return if (lastMode?.trim()?.lowercase() == INTERVIEW_MODE_TEXT) INTERVIEW_MODE_TEXT else INTERVIEW_MODE_VOICE
}
