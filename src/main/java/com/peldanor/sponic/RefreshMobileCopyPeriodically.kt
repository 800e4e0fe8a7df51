/*
 * Keeps app state fresh by calling refreshMobileCopy over and over, pausing between calls. Every
 * call gets the same state holders, client objects and atomic counters. Anything refreshMobileCopy
 * writes into those MutableState values is therefore seen by whoever owns them. The only state
 * this function adds is the loop itself, so stopping it means cancelling the coroutine it runs in.
 */
package com.peldanor.sponic

import android.content.SharedPreferences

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
import kotlinx.coroutines.delay

// Refreshes the mobile copy, then repeats every 15 minutes until cancelled.
internal suspend fun refreshMobileCopyPeriodically(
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
) {
    // The loop has no exit condition and no try/catch. It ends only when the coroutine is
    // cancelled or when refreshMobileCopy throws. An exception thrown here goes straight to the
    // caller and stops all later refreshes.
    while (true) {
        // The first refresh runs at once, with no initial wait. The delay starts only after this
        // call returns, so a refresh that takes 20 seconds makes the gap between starts 15 minutes
        // 20 seconds. The arguments are passed by position, so they must follow
        // refreshMobileCopy's parameter order. Many of them share a type, such as the
        // MutableState<Boolean> flags, so swapping two of them would still compile.
        refreshMobileCopy(
            copyRegistryClient,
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
            language,
            copyStrings,
        )
        // 900,000 ms is 900 seconds, or 15 minutes. delay suspends without blocking a thread.
        // Cancelling the coroutine during this wait throws CancellationException here, which ends
        // the loop before the next refresh.
        delay(900_000L)
    }
}
