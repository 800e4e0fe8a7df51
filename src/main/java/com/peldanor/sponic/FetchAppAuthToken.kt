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
import java.util.concurrent.atomic.AtomicInteger

// Refreshes the app auth token from the current session and UI state.
internal suspend fun fetchAppAuthToken(
    prefs: SharedPreferences,
    activity: MainActivity,
    appAuthToken: androidx.compose.runtime.MutableState<String>,
    googleIdToken: androidx.compose.runtime.MutableState<String>,
    userName: androidx.compose.runtime.MutableState<String>,
    isStaff: androidx.compose.runtime.MutableState<Boolean>,
    sessionClient: SupabaseSessionClient,
    freshSignInRequested: androidx.compose.runtime.MutableState<Boolean>,
    appLanguageAccountGen: AtomicInteger,
    appLanguageSavesInFlight: AtomicInteger,
    client: SubtitleClient,
    activeInterviewLanguageSaveSeq: androidx.compose.runtime.MutableState<Int?>,
    interviewLanguageSaving: androidx.compose.runtime.MutableState<Boolean>,
    interviewLanguagePending: androidx.compose.runtime.MutableState<Language?>,
    interviewLanguageConfirmed: androidx.compose.runtime.MutableState<Language?>,
    interviewLanguageSeq: androidx.compose.runtime.MutableState<Int>,
    appLanguagePickedLocally: androidx.compose.runtime.MutableState<Boolean>,
    userEmail: androidx.compose.runtime.MutableState<String>,
    userPhoto: androidx.compose.runtime.MutableState<String>,
    serverFirstNameCheck: androidx.compose.runtime.MutableState<ServerFirstNameCheck?>,
    ideasAcquisitionDone: androidx.compose.runtime.MutableState<Boolean>,
    pendingIdeasInterestsSearch: androidx.compose.runtime.MutableState<Boolean>,
    profileStrengthPct: androidx.compose.runtime.MutableState<Int?>,
    activitiesReadiness: androidx.compose.runtime.MutableState<HostMvpProfileClient.ActivitiesBlock?>,
    homeEvents: androidx.compose.runtime.MutableState<List<HostMvpProfileClient.HomeEvent>?>,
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
): String = refreshAppAuthToken(
    prefs, activity, appAuthToken, googleIdToken, userName, isStaff,
    sessionClient, freshSignInRequested, appLanguageAccountGen, appLanguageSavesInFlight,
    client, activeInterviewLanguageSaveSeq, interviewLanguageSaving,
    interviewLanguagePending, interviewLanguageConfirmed, interviewLanguageSeq,
    appLanguagePickedLocally,
    userEmail, userPhoto, serverFirstNameCheck, ideasAcquisitionDone, pendingIdeasInterestsSearch,
    profileStrengthPct, activitiesReadiness, homeEvents, homeEventsForByOthersSeed,
    onboardingPayoffHandOverJob, onboardingPayoffHandOverStarted, onboardingPayoff,
    profileAcquisition, acquisitionSavingSurface, acquisitionCompletedSurfaces, showActivitiesChip,
    abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice, screen,
    true,
)
