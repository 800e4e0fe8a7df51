/*
 * Bundles every piece of state a token refresh touches into one object, so a caller can keep it
 * and later run the refresh as a plain suspend call. Building the object only stores references,
 * and nothing runs until invoke. invoke hands each stored holder unchanged to the top-level
 * refreshAppAuthToken function and returns what that function returns. The MutableState holders
 * and AtomicInteger counters are passed as the same objects, so the callee reads their values as
 * they are at invoke time, and its writes land in the caller's shared state.
 * abandonedInterviewLanguageSaveSeqs is the one field typed as a read-only collection rather than
 * a holder or counter, and it is also forwarded as the object given at construction.
 */
package com.peldanor.sponic

import android.content.SharedPreferences

/**
 * Suspend lambda that refreshes the app auth token with all of the captured screen state.
 */
internal class RefreshAppAuthTokenLambda(
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
    private val appAuthToken: androidx.compose.runtime.MutableState<String>,
    private val googleIdToken: androidx.compose.runtime.MutableState<String>,
    private val userName: androidx.compose.runtime.MutableState<String>,
    private val isStaff: androidx.compose.runtime.MutableState<Boolean>,
    private val sessionClient: com.peldanor.sponic.auth.SupabaseSessionClient,
    private val freshSignInRequested: androidx.compose.runtime.MutableState<Boolean>,
    private val appLanguageAccountGen: java.util.concurrent.atomic.AtomicInteger,
    private val appLanguageSavesInFlight: java.util.concurrent.atomic.AtomicInteger,
    private val client: com.peldanor.sponic.network.SubtitleClient,
    private val activeInterviewLanguageSaveSeq: androidx.compose.runtime.MutableState<Int?>,
    private val interviewLanguageSaving: androidx.compose.runtime.MutableState<Boolean>,
    private val interviewLanguagePending: androidx.compose.runtime.MutableState<com.peldanor.sponic.model.Language?>,
    private val interviewLanguageConfirmed: androidx.compose.runtime.MutableState<com.peldanor.sponic.model.Language?>,
    private val interviewLanguageSeq: androidx.compose.runtime.MutableState<Int>,
    private val appLanguagePickedLocally: androidx.compose.runtime.MutableState<Boolean>,
    private val userEmail: androidx.compose.runtime.MutableState<String>,
    private val userPhoto: androidx.compose.runtime.MutableState<String>,
    private val serverFirstNameCheck: androidx.compose.runtime.MutableState<com.peldanor.sponic.ui.screens.ServerFirstNameCheck>,
    private val ideasAcquisitionDone: androidx.compose.runtime.MutableState<Boolean>,
    private val pendingIdeasInterestsSearch: androidx.compose.runtime.MutableState<Boolean>,
    private val profileStrengthPct: androidx.compose.runtime.MutableState<Int?>,
    private val activitiesReadiness: androidx.compose.runtime.MutableState<com.peldanor.sponic.network.HostMvpProfileClient.ActivitiesBlock?>,
    private val homeEvents: androidx.compose.runtime.MutableState<List<com.peldanor.sponic.network.HostMvpProfileClient.HomeEvent>>,
    private val homeEventsForByOthersSeed: androidx.compose.runtime.MutableState<List<com.peldanor.sponic.network.SpotkaInvitationsClient.Match>?>,
    private val onboardingPayoffHandOverJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
    private val onboardingPayoffHandOverStarted: androidx.compose.runtime.MutableState<Boolean>,
    private val onboardingPayoff: androidx.compose.runtime.MutableState<com.peldanor.sponic.network.HostMvpProfileClient.OnboardingPayoff?>,
    private val profileAcquisition: androidx.compose.runtime.MutableState<com.peldanor.sponic.network.ProfileAcquisitionClient.GetResponse?>,
    private val acquisitionSavingSurface: androidx.compose.runtime.MutableState<String?>,
    private val acquisitionCompletedSurfaces: androidx.compose.runtime.MutableState<Set<String>>,
    private val showActivitiesChip: androidx.compose.runtime.MutableState<Boolean>,
    private val abandonedInterviewLanguageSaveSeqs: MutableSet<Int>,
    private val sessionExpiredNotice: androidx.compose.runtime.MutableState<Boolean>,
    private val screen: androidx.compose.runtime.MutableState<Screen>,
) {
    // This suspends for as long as refreshAppAuthToken does and returns its String? result
    // directly. Nothing here handles the outcome, so a null result or an exception from the callee
    // reaches the caller unchanged. Each named argument maps to the field of the same name, so a
    // new parameter on refreshAppAuthToken needs both a constructor field and a line in this list.
    // force is the only argument not taken from a field: it is fixed to true, so every
    // refresh made through this object passes that flag on.
    suspend operator fun invoke(): String? = refreshAppAuthToken(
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
}
