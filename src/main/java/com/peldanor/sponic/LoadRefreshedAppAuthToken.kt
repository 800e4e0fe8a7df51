/*
 * Suspending wrapper that forwards its preferences, activity, clients, counters and shared Compose
 * state holders to refreshAppAuthToken unchanged and returns that call's nullable String result,
 * supplying only a fixed true as the last argument.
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
 * Arguments are passed positionally in the same order they are declared, and many share a type
 * (several MutableState<Boolean> and MutableState<Int>), so the compiler would not catch two of
 * them being swapped. Any change to the parameter list must be mirrored in the call below. The
 * state holders and the mutable set are passed as references, not copies, so any writes
 * refreshAppAuthToken makes to them reach the caller's objects. A null result is returned as is,
 * and this wrapper never sees or changes the returned value.
 */
internal suspend fun loadRefreshedAppAuthToken(
    preferences: SharedPreferences,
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
): String? = refreshAppAuthToken(
    preferences,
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
