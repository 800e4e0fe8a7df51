/*
 * Reports to the server that one profile-acquisition item was shown, and undoes the caller's
 * de-duplication mark when the report did not go through. A fresh auth token comes first from
 * refreshAppAuthToken, which receives all the shared session and screen state unchanged. Only with
 * a non-blank token is the id sent through ProfileAcquisitionClient.reportShown. The
 * acquisitionReportedImpressions set is shared with the caller and is only ever shrunk here:
 * removing a key lets a later impression of the same item report again.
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
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.Job
import java.util.concurrent.atomic.AtomicInteger

/**
 * Only acquisitionReportedImpressions, key and id are used directly; key names the de-duplication
 * entry, while id is the value sent to the server. Every other parameter is passed straight
 * through to refreshAppAuthToken.
 */
internal suspend fun reportAcquisitionShown(
    acquisitionReportedImpressions: MutableSet<String>,
    key: String,
    id: String,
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
) {
    // The arguments follow refreshAppAuthToken's parameter order, with a literal false at the end.
    // Its return value is the only token this function uses.
    val token = refreshAppAuthToken(
        prefs, activity,
        appAuthToken, googleIdToken, userName, isStaff, sessionClient,
        freshSignInRequested, appLanguageAccountGen, appLanguageSavesInFlight,
        client, activeInterviewLanguageSaveSeq, interviewLanguageSaving,
        interviewLanguagePending, interviewLanguageConfirmed, interviewLanguageSeq,
        appLanguagePickedLocally, userEmail, userPhoto, serverFirstNameCheck,
        ideasAcquisitionDone, pendingIdeasInterestsSearch,
        profileStrengthPct, activitiesReadiness, homeEvents, homeEventsForByOthersSeed,
        onboardingPayoffHandOverJob, onboardingPayoffHandOverStarted, onboardingPayoff,
        profileAcquisition, acquisitionSavingSurface,
        acquisitionCompletedSurfaces, showActivitiesChip,
        abandonedInterviewLanguageSaveSeqs, sessionExpiredNotice, screen, false
    )
    // A null or blank token means nothing can be sent, so the key is cleared to allow another
    // attempt later.
    if (token.isNullOrBlank()) {
        acquisitionReportedImpressions.remove(key)
        return
    }
    // A single id is sent as a one-element list; a non-Error result leaves the key in place as
    // reported.
    val r = ProfileAcquisitionClient().reportShown(token, listOf(id))
    // Every Error is logged, whether or not the key is re-armed.
    if (r is ProfileAcquisitionClient.Result.Error) {
        // 4xx es definitivo → queda reportado. Solo un error transitorio
        // (red / 5xx) re-arma el debounce para reintentar.
        if (r.statusCode <= 0 || r.statusCode >= 500) {
            // For example, codes 0 and 503 clear the key and allow a retry. Codes 400 and 499 keep
            // the key, so that item is not reported again.
            acquisitionReportedImpressions.remove(key)
        }
        // Solo se registra el errorCode, no el body de la respuesta.
        SentryLogcatAdapter.w("ProfileAcquisition", "shown report failed: ${r.errorCode}")
    }
}
