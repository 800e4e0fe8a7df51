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

// Refreshes the app auth token with the captured app state; the trailing
// flag passed to refreshAppAuthToken is always true here.
internal suspend fun appAuthTokenRefresh(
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
    activeInterviewLanguageSaveSeq: MutableState<Int>,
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
    homeEvents: MutableState<List<HostMvpProfileClient.HomeEvent>?>,
    homeEventsForByOthersSeed: MutableState<List<SpotkaInvitationsClient.Match>?>,
    onboardingPayoffHandOverJob: MutableState<Job?>,
    onboardingPayoffHandOverStarted: MutableState<Boolean>,
    onboardingPayoff: MutableState<HostMvpProfileClient.OnboardingPayoff?>,
    profileAcquisition: MutableState<ProfileAcquisitionClient.GetResponse?>,
    acquisitionSavingSurface: MutableState<String?>,
    acquisitionCompletedSurfaces: MutableState<Set<String>>,
    showActivitiesChip: MutableState<Boolean>,
    abandonedInterviewLanguageSaveSeqs: Set<Int>,
    sessionExpiredNotice: MutableState<Boolean>,
    screen: MutableState<Screen>,
): String? = refreshAppAuthToken(
    prefs = prefs,
    activity = activity,
    appAuthToken = appAuthToken,
    googleIdToken = googleIdToken,
    userName = userName,
    isStaff = isStaff,
    sessionClient = sessionClient,
    freshSignInRequested = freshSignInRequested,
    appLanguageAccountGen = appLanguageAccountGen,
    appLanguageSavesInFlight = appLanguageSavesInFlight,
    client = client,
    activeInterviewLanguageSaveSeq = activeInterviewLanguageSaveSeq,
    interviewLanguageSaving = interviewLanguageSaving,
    interviewLanguagePending = interviewLanguagePending,
    interviewLanguageConfirmed = interviewLanguageConfirmed,
    interviewLanguageSeq = interviewLanguageSeq,
    appLanguagePickedLocally = appLanguagePickedLocally,
    userEmail = userEmail,
    userPhoto = userPhoto,
    serverFirstNameCheck = serverFirstNameCheck,
    ideasAcquisitionDone = ideasAcquisitionDone,
    pendingIdeasInterestsSearch = pendingIdeasInterestsSearch,
    profileStrengthPct = profileStrengthPct,
    activitiesReadiness = activitiesReadiness,
    homeEvents = homeEvents,
    homeEventsForByOthersSeed = homeEventsForByOthersSeed,
    onboardingPayoffHandOverJob = onboardingPayoffHandOverJob,
    onboardingPayoffHandOverStarted = onboardingPayoffHandOverStarted,
    onboardingPayoff = onboardingPayoff,
    profileAcquisition = profileAcquisition,
    acquisitionSavingSurface = acquisitionSavingSurface,
    acquisitionCompletedSurfaces = acquisitionCompletedSurfaces,
    showActivitiesChip = showActivitiesChip,
    abandonedInterviewLanguageSaveSeqs = abandonedInterviewLanguageSaveSeqs,
    sessionExpiredNotice = sessionExpiredNotice,
    screen = screen,
    force = true,
)
