/*
 * Saves one profile-acquisition action for a tapped surface and folds the server's reply into
 * shared Compose state. The single function gets an app token through refreshAppAuthToken and
 * posts the action with ProfileAcquisitionClient. After an auth failure it retries once with a
 * forced refresh, and an answer with rejected values is followed by a second reject_option post on
 * the same token. The last successful response is merged into profileAcquisition, drives the
 * activity_prefs side effects and decides whether the surface counts as completed.
 * acquisitionSavingSurface is reset to null on every exit, including early returns and thrown
 * exceptions.
 */
package com.peldanor.sponic

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.HostMvpProfileClient
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SubtitleClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.components.hasRenderableAcquisitionCard
import com.peldanor.sponic.ui.screens.ServerFirstNameCheck

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Job

/**
 * Most parameters only pass through to refreshAppAuthToken. The function itself reads or writes
 * alert, action, attributeId, values, surface, rejected, copyStrings, profileAcquisition,
 * ideasAcquisitionDone, pendingIdeasInterestsSearch, invitationsReloadToken,
 * acquisitionCompletedSurfaces and acquisitionSavingSurface.
 */
internal suspend fun submitAcquisitionAction(
    alert: DisappearingAlertController,
    action: String,
    attributeId: String,
    values: List<String>,
    surface: String,
    rejected: List<String>,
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
    copyStrings: MutableState<Map<String, String>>,
    invitationsReloadToken: MutableIntState,
) {
    // Local wrapper so the first fetch and the forced fetch share one long argument list, with
    // only force differing between them.
    suspend fun refreshToken(force: Boolean): String? = refreshAppAuthToken(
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
        force = force,
    )
    // A new client is created for each call.
    val acquisitionClient = ProfileAcquisitionClient()
    try {
    // A null or blank token means nothing is posted at all: the save-error alert shows, the
    // function returns, and the finally block still clears acquisitionSavingSurface.
    val token = refreshToken(force = false)
    if (token.isNullOrBlank()) {
        alert(copyText(copyStrings.value, "mobile.acquire.save_error", "Couldn't save that right now."))
        return
    }

    // This is a var so that a token obtained on retry is also used for the reject_option post
    // further down.
    var effectiveToken = token
    var result = acquisitionClient.submit(
        authToken = effectiveToken,
        action = action,
        attributeId = attributeId,
        values = values,
        surface = surface,
    )
    // An auth failure gets one retry with a force-refreshed token.
    if (result is ProfileAcquisitionClient.Result.Error &&
        (
            result.statusCode == 401 ||
                result.errorCode == "invalid_google_token" ||
                result.errorCode == "invalid_token"
            )
    ) {
        // If the forced refresh also yields null or blank, the first Error result stays in place
        // and reaches the alert branch below.
        val refreshed = refreshToken(force = true)
        if (!refreshed.isNullOrBlank()) {
            effectiveToken = refreshed
            result = acquisitionClient.submit(
                authToken = effectiveToken,
                action = action,
                attributeId = attributeId,
                values = values,
                surface = surface,
            )
        }
    }

    // Either the first or the retried result reaches this point. Any Error returns before state is
    // touched, so profileAcquisition and the completed surfaces keep their previous values.
    val ok = when (result) {
        is ProfileAcquisitionClient.Result.Ok -> result.data
        is ProfileAcquisitionClient.Result.Error -> {
            alert(copyText(copyStrings.value, "mobile.acquire.save_error", "Couldn't save that right now."))
            return
        }
    }

    // When the answer came with rejected values, also record them
    // as a reject_option. A failed rejection write only shows an
    // alert; the primary answer has already been saved.
    var refreshedAfterSwipe: ProfileAcquisitionClient.PostResponse = ok
    // Only the "answer" action sends rejections, so any other action ignores rejected even when it
    // is non-empty.
    if (action == "answer" && rejected.isNotEmpty()) {
        val rejectResult = acquisitionClient.submit(
            authToken = effectiveToken,
            action = "reject_option",
            attributeId = attributeId,
            values = rejected,
            surface = surface,
        )
        // On Ok, the later reject_option response replaces ok as the data merged below. On Error,
        // the first response is still merged.
        when (rejectResult) {
            is ProfileAcquisitionClient.Result.Ok ->
                refreshedAfterSwipe = rejectResult.data
            is ProfileAcquisitionClient.Result.Error ->
                alert(copyText(copyStrings.value, "mobile.acquire.save_error", "Couldn't save that right now."))
        }
    }

    // Merge the POST response's surfaces into the cached acquisition state.
    profileAcquisition.value = ProfileAcquisitionClient.mergeSurfaces(profileAcquisition.value, refreshedAfterSwipe)
    // A saved activity_prefs answer completes the ideas acquisition.
    if (surface == "activity_prefs") {
        // This is set for any action on activity_prefs, not only for answers.
        ideasAcquisitionDone.value = true
        // Only an answer that carries at least one value arms the
        // ideas-interests search.
        if (action == "answer" && values.isNotEmpty()) {
            // For example, an answer with values ["x"] sets the flag. An empty answer or another
            // action leaves it as it was rather than clearing it.
            pendingIdeasInterestsSearch.value = true
        }
        // Bump the reload token so invitations are fetched again.
        invitationsReloadToken.intValue += 1
    }
    // The posted surface counts as completed only while it has no
    // renderable card left. The POST response's block for that surface
    // is preferred; the merged cache is the fallback.
    val completed = acquisitionCompletedSurfaces.value.toMutableSet()
    // Trimming makes " activity_prefs " match a block named "activity_prefs". A blank surface
    // skips the completion check, and the unchanged copy is written back.
    val tappedSurfaceName = surface.trim()
    if (tappedSurfaceName.isNotEmpty()) {
        // The POST response is searched first. The merged cache is only consulted when the
        // response has no block with that trimmed name.
        val postedBlock = refreshedAfterSwipe.surfaces
            .find { it.surface?.trim() == tappedSurfaceName }
            ?: profileAcquisition.value?.surfaces
                ?.find { it.surface?.trim() == tappedSurfaceName }
        // A missing block counts as having no renderable card. So if neither source has the
        // surface, it is added to completed.
        val hasRenderableCard = postedBlock?.let(::hasRenderableAcquisitionCard) == true
        if (hasRenderableCard) completed.remove(tappedSurfaceName) else completed.add(tappedSurfaceName)
    }
    // A new set instance is assigned rather than the old one being mutated, so the state holder
    // sees a changed value.
    acquisitionCompletedSurfaces.value = completed
    } finally {
        // This runs after successes, early returns and exceptions alike, so the saving marker
        // never stays stuck on a surface.
        acquisitionSavingSurface.value = null
    }
}
