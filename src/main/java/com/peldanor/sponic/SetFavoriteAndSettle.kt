/*
 * Settles an optimistic star toggle on a home event once the server answers. setFavoriteAndSettle
 * gets an app token through refreshAppAuthToken, sends the requested state with
 * SpotkaInvitationsClient and passes the outcome to settleFavorite. settleFavorite is the only
 * writer to homeEvents here, and it writes only while homeFavoriteGeneration still maps the
 * invitation to the generation the caller captured. A later toggle of the same invitation
 * therefore makes replies to earlier toggles do nothing, so the caller must record the generation
 * in the map before this runs.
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

import java.util.HashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.Job

/**
 * Takes the requested favorite state and the generation recorded for this toggle, and forwards
 * most other parameters to refreshAppAuthToken. Every path ends in exactly one settleFavorite
 * call, which resolves the starred value unless a newer generation has taken over.
 */
internal suspend fun setFavoriteAndSettle(
    favorite: Boolean,
    invitationId: String,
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
    homeFavoriteGeneration: HashMap<String, Int>,
    generation: Int,
) {
    // Passes through all the session, language, onboarding and screen state it receives, plus a
    // trailing false argument. A null result is treated below the same way as a failed request.
    val token = refreshAppAuthToken(
        prefs = prefs, activity = activity, appAuthToken = appAuthToken,
        googleIdToken = googleIdToken, userName = userName, isStaff = isStaff,
        sessionClient = sessionClient, freshSignInRequested = freshSignInRequested,
        appLanguageAccountGen = appLanguageAccountGen,
        appLanguageSavesInFlight = appLanguageSavesInFlight, client = client,
        activeInterviewLanguageSaveSeq = activeInterviewLanguageSaveSeq,
        interviewLanguageSaving = interviewLanguageSaving,
        interviewLanguagePending = interviewLanguagePending,
        interviewLanguageConfirmed = interviewLanguageConfirmed,
        interviewLanguageSeq = interviewLanguageSeq,
        appLanguagePickedLocally = appLanguagePickedLocally, userEmail = userEmail,
        userPhoto = userPhoto, serverFirstNameCheck = serverFirstNameCheck,
        ideasAcquisitionDone = ideasAcquisitionDone,
        pendingIdeasInterestsSearch = pendingIdeasInterestsSearch,
        profileStrengthPct = profileStrengthPct,
        activitiesReadiness = activitiesReadiness, homeEvents = homeEvents,
        homeEventsForByOthersSeed = homeEventsForByOthersSeed,
        onboardingPayoffHandOverJob = onboardingPayoffHandOverJob,
        onboardingPayoffHandOverStarted = onboardingPayoffHandOverStarted,
        onboardingPayoff = onboardingPayoff, profileAcquisition = profileAcquisition,
        acquisitionSavingSurface = acquisitionSavingSurface,
        acquisitionCompletedSurfaces = acquisitionCompletedSurfaces,
        showActivitiesChip = showActivitiesChip,
        abandonedInterviewLanguageSaveSeqs = abandonedInterviewLanguageSaveSeqs,
        sessionExpiredNotice = sessionExpiredNotice, screen = screen,
        false,
    )
    // Without a token no request is sent, and the entry is set to the opposite of the requested
    // value, just as on a server error.
    if (token == null) {
        settleFavorite(homeFavoriteGeneration, invitationId, generation, homeEvents, !favorite)
        return
    }
    // A new client is built for each call, and the when covers both Result cases, so every reply
    // leads to one settle attempt.
    when (val result = SpotkaInvitationsClient().setFavorite(token, invitationId, favorite)) {
        is SpotkaInvitationsClient.Result.Ok -> {
            // The server's starred state wins; fall back to the requested value
            // when the response doesn't carry one.
            val truth = result.data.is_favorite ?: favorite
            // For example, requesting true and receiving is_favorite false leaves the entry
            // unstarred.
            settleFavorite(homeFavoriteGeneration, invitationId, generation, homeEvents, truth)
        }
        is SpotkaInvitationsClient.Result.Error ->
            // Revert the optimistic flip ONLY if nothing fresher has happened
            // for this invitation (the generation counter is the guard) —
            // otherwise a newer toggle's pending state would be clobbered.
            settleFavorite(homeFavoriteGeneration, invitationId, generation, homeEvents, !favorite)
    }
}

/**
 * Writes value into is_favorite on every home event whose invitation_id matches, but only for the
 * current generation of that invitation.
 */
private fun settleFavorite(
    homeFavoriteGeneration: HashMap<String, Int>,
    invitationId: String,
    generation: Int,
    homeEvents: MutableState<List<HostMvpProfileClient.HomeEvent>>,
    value: Boolean,
) {
    // Stale and missing generations both stop here. If the map holds 4 for an invitation, a late
    // reply for generation 3 returns without touching the list. An invitation absent from the map
    // gives null, which never equals an Int.
    if (homeFavoriteGeneration[invitationId] != generation) return
    val current = homeEvents.value
    // A new list is assigned instead of changing the old one, so the state holder sees a new
    // value. Events for other invitations keep their original objects.
    homeEvents.value = current.map {
        if (it.invitation_id == invitationId) it.copy(is_favorite = value) else it
    }
}
