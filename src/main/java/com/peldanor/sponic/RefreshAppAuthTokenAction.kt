/*
 * Packages the auth, language, interview, profile, home-event and onboarding state passed to a
 * token refresh into one object whose single call takes no arguments. invoke forwards every
 * captured holder and client to refreshAppAuthToken and returns its nullable String result without
 * inspecting it. The creator supplies all the MutableState fields, the AtomicInteger counters and
 * the Job holder as shared references. Passing copies or fresh instances would leave the refresh
 * working on state that no screen observes and that no other save or counter sees.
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
 * Every call passes force = true, so a caller that needs a different value must
 * call refreshAppAuthToken directly. abandonedInterviewLanguageSaveSeqs is a plain Set<Int>, not a
 * MutableState. The stored reference is read at call time: if the creator passed a read-only view
 * of a set that is still changing, later additions are seen, while an immutable snapshot stays as
 * it was at construction. Arguments are passed by name, so holders of the same type cannot be
 * swapped by reordering. The result, null included, goes back untouched, so the caller decides
 * what a null refresh means.
 */
internal class RefreshAppAuthTokenAction(
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
    private val appAuthToken: MutableState<String>,
    private val googleIdToken: MutableState<String>,
    private val userName: MutableState<String>,
    private val isStaff: MutableState<Boolean>,
    private val sessionClient: SupabaseSessionClient,
    private val freshSignInRequested: MutableState<Boolean>,
    private val appLanguageAccountGen: AtomicInteger,
    private val appLanguageSavesInFlight: AtomicInteger,
    private val subtitleClient: SubtitleClient,
    private val activeInterviewLanguageSaveSeq: MutableState<Int?>,
    private val interviewLanguageSaving: MutableState<Boolean>,
    private val interviewLanguagePending: MutableState<Language?>,
    private val interviewLanguageConfirmed: MutableState<Language?>,
    private val interviewLanguageSeq: MutableState<Int>,
    private val appLanguagePickedLocally: MutableState<Boolean>,
    private val userEmail: MutableState<String>,
    private val userPhoto: MutableState<String>,
    private val serverFirstNameCheck: MutableState<ServerFirstNameCheck>,
    private val ideasAcquisitionDone: MutableState<Boolean>,
    private val pendingIdeasInterestsSearch: MutableState<Boolean>,
    private val profileStrengthPct: MutableState<Int?>,
    private val activitiesReadiness: MutableState<HostMvpProfileClient.ActivitiesBlock?>,
    private val homeEvents: MutableState<List<HostMvpProfileClient.HomeEvent>>,
    private val homeEventsForByOthersSeed: MutableState<List<SpotkaInvitationsClient.Match>?>,
    private val onboardingPayoffHandOverJob: MutableState<Job?>,
    private val onboardingPayoffHandOverStarted: MutableState<Boolean>,
    private val onboardingPayoff: MutableState<HostMvpProfileClient.OnboardingPayoff?>,
    private val profileAcquisition: MutableState<ProfileAcquisitionClient.GetResponse?>,
    private val acquisitionSavingSurface: MutableState<String?>,
    private val acquisitionCompletedSurfaces: MutableState<Set<String>>,
    private val showActivitiesChip: MutableState<Boolean>,
    private val abandonedInterviewLanguageSaveSeqs: MutableSet<Int>,
    private val sessionExpiredNotice: MutableState<Boolean>,
    private val screen: MutableState<Screen>,
) {
    /** Refreshes the app auth token and returns the result. */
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
        client = subtitleClient,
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
