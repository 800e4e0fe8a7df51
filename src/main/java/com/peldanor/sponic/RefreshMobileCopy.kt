/*
 * Fetches the mobile copy bundle (copy-bundle, surface=mobile) for the current language and, when
 * the server returns strings, stores them in SharedPreferences and replaces the copyStrings the
 * whole UI reads. A 401 refreshes the app auth token through refreshAppAuthToken once and retries;
 * that is why the session state holders are passed in. Signed out (no token) or on any other
 * failure, the strings already shown stay as they are, so the defaults or the last stored bundle
 * remain in use.
 */
package com.peldanor.sponic

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.CopyRegistryStore
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.model.brandMobileStrings
import com.peldanor.sponic.network.CopyRegistryClient
import com.peldanor.sponic.network.HostMvpProfileClient
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SubtitleClient
import com.peldanor.sponic.ui.screens.ServerFirstNameCheck

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Job

/**
 * The parameter order is the one refreshMobileCopyPeriodically passes by position. The locale is
 * read once at the start; when the language changed while the request ran, the bundle is still
 * stored for its own locale but the visible strings are left for the new language's refresh.
 */
internal suspend fun refreshMobileCopy(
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
    val locale = language.value.code
    // copy-bundle needs a user JWT, so nothing is fetched while signed out.
    val token = appAuthToken.value?.takeIf { it.isNotBlank() } ?: return
    var result = copyRegistryClient.fetchMobileBundle(token, locale)
    if (result is CopyRegistryClient.Result.Error && result.statusCode == 401) {
        // The server refused the held JWT, so the refresh is forced (the trailing flag) even
        // when the stored expiry says it is still valid; it is retried once.
        val refreshed = refreshAppAuthToken(
            prefs, activity, appAuthToken, googleIdToken, userName, isStaff, sessionClient,
            freshSignInRequested, appLanguageAccountGen, appLanguageSavesInFlight, subtitleClient,
            activeInterviewLanguageSaveSeq, interviewLanguageSaving, interviewLanguagePending,
            interviewLanguageConfirmed, interviewLanguageSeq, appLanguagePickedLocally, userEmail,
            userPhoto, serverFirstNameCheck, ideasAcquisitionDone, pendingIdeasInterestsSearch,
            profileStrengthPct, activitiesReadiness, homeEvents, homeEventsForByOthersSeed,
            onboardingPayoffHandOverJob, onboardingPayoffHandOverStarted, onboardingPayoff,
            profileAcquisition, acquisitionSavingSurface, acquisitionCompletedSurfaces,
            showActivitiesChip, abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice, screen,
            true,
        )?.takeIf { it.isNotBlank() } ?: return
        result = copyRegistryClient.fetchMobileBundle(refreshed, locale)
    }
    val strings = (result as? CopyRegistryClient.Result.Ok)?.response?.strings ?: return
    CopyRegistryStore.saveMobileStrings(prefs, locale, strings)
    if (language.value.code != locale) return
    // Reading back through the store merges the bundle over the built-in defaults, the same way
    // a cold start and a language pick load them.
    copyStrings.value = brandMobileStrings(
        CopyRegistryStore.loadMobileStrings(prefs, locale),
        "Spotka", "spotka",
    )
}
