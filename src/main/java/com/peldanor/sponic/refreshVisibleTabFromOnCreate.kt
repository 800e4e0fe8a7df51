/*
 * Hands a visible-tab refresh to refreshVisibleTab, passing through every shared state holder,
 * client, preference store and counter that the caller owns. Nothing is read, copied or changed
 * here. The MutableState and MutableIntState holders and the AtomicInteger counters are passed by
 * reference, so any writes refreshVisibleTab makes land in the caller's own state and recompose
 * whatever reads it. Only abandonedInterviewLanguageSaveSeqs travels as a plain mutable Set
 * rather than a state holder.
 */
package com.peldanor.sponic

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.CopyRegistryClient
import com.peldanor.sponic.network.HostMvpProfileClient
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SubtitleClient
import com.peldanor.sponic.ui.screens.ServerFirstNameCheck

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Job

/**
 * Suspends for as long as refreshVisibleTab does, so it must be called from a coroutine and is
 * cancelled along with it. The parameter list mirrors the callee's one for one. Adding, renaming
 * or retyping a parameter there needs the same change here, unless the callee gives the new
 * parameter a default.
 */
internal suspend fun refreshVisibleTabFromOnCreate(
    tabRefreshInFlight: MutableState<Boolean>,
    copyRegistryClient: CopyRegistryClient,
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
    language: MutableState<Language>,
    copyStrings: MutableState<Map<String, String>>,
    tabReloadToken: MutableIntState
) {
    // Every argument is passed by name because many parameters share a type, such as the several
    // MutableState<Boolean> and MutableState<String> holders. With positional passing, a reorder
    // in refreshVisibleTab could silently swap isStaff with sessionExpiredNotice, or userEmail
    // with userPhoto, and still compile. Any value the call returns is discarded.
    refreshVisibleTab(
        tabRefreshInFlight = tabRefreshInFlight,
        copyRegistryClient = copyRegistryClient,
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
        subtitleClient = subtitleClient,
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
        language = language,
        copyStrings = copyStrings,
        tabReloadToken = tabReloadToken,
    )
}
