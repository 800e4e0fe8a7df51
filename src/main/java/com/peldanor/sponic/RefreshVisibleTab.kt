/*
 * The pull-to-refresh work for the main tabs. It raises tabRefreshInFlight, which drives the
 * spinner of the Scaffold's PullToRefreshBox, refreshes the mobile copy, and then bumps
 * tabReloadToken: the visible tab's screen takes that counter as its reload key, so it loads its
 * data again. The flag is lowered in a finally block, so a failure or a cancellation never leaves
 * the spinner showing.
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
 * A pull that arrives while another refresh is still running does nothing, so one gesture never
 * starts two overlapping reloads.
 */
internal suspend fun refreshVisibleTab(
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
    tabReloadToken: MutableIntState,
) {
    if (tabRefreshInFlight.value) return
    tabRefreshInFlight.value = true
    try {
        refreshMobileCopy(
            copyRegistryClient, prefs, activity, appAuthToken, googleIdToken, userName, isStaff,
            sessionClient, freshSignInRequested, appLanguageAccountGen, appLanguageSavesInFlight,
            subtitleClient, activeInterviewLanguageSaveSeq, interviewLanguageSaving,
            interviewLanguagePending, interviewLanguageConfirmed, interviewLanguageSeq,
            appLanguagePickedLocally, userEmail, userPhoto, serverFirstNameCheck, ideasAcquisitionDone,
            pendingIdeasInterestsSearch, profileStrengthPct, activitiesReadiness, homeEvents,
            homeEventsForByOthersSeed, onboardingPayoffHandOverJob, onboardingPayoffHandOverStarted,
            onboardingPayoff, profileAcquisition, acquisitionSavingSurface, acquisitionCompletedSurfaces,
            showActivitiesChip, abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice,
            screen, language, copyStrings,
        )
        tabReloadToken.intValue += 1
    } finally {
        tabRefreshInFlight.value = false
    }
}
