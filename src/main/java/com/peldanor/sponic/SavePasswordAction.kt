/*
 * Changes the signed-in account's password and then restores a working session. invoke first
 * refreshes the app auth token through refreshAppAuthToken, forwarding every shared Compose state
 * and counter the class was built with, and uses the returned JWT to authorize setPassword. After
 * a successful change it signs in again with the stored email and new password and persists that
 * session; otherwise it refreshes the token a second time with force set to true. The class
 * holds no state of its own beyond these forwarded references. Callers get null on success or a
 * localized message on failure.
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
 * Sets a new password for the signed-in account. Refreshes the app auth token
 * first, then signs in again with the new password; if that sign-in is not
 * possible, the app auth token is refreshed once more.
 */
internal class SavePasswordAction(
    private val sessionClient: SupabaseSessionClient,
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
    private val appAuthToken: MutableState<String>,
    private val googleIdToken: MutableState<String>,
    private val userName: MutableState<String>,
    private val isStaff: MutableState<Boolean>,
    private val freshSignInRequested: MutableState<Boolean>,
    private val appLanguageAccountGen: AtomicInteger,
    private val appLanguageSavesInFlight: AtomicInteger,
    private val client: SubtitleClient,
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
    private val copyStrings: MutableState<Map<String, String>>,
) {
    /**
     * Returns the user-visible error message, or null on success.
     */
    suspend operator fun invoke(newPassword: String): String? {
        // The JWT that authorizes setPassword is this call's return value, not whatever
        // appAuthToken happens to hold when invoke starts. force is false here, unlike the
        // fallback refresh after a successful change, which passes true with otherwise identical
        // arguments.
        val jwt = refreshAppAuthToken(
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
            force = false,
        )
        // A null token means the refresh produced nothing usable, so the new password is never
        // sent and neither setPassword nor the re-sign-in runs.
        if (jwt == null) {
            // Looks up the failure text in copyStrings under this key, with the English sentence
            // passed as the third argument to t.
            return t(copyStrings, "mobile.settings.account.password_save_failed", "Could not save password. Try again.")
        }
        // The when is the method's return value: the Ok branch always yields null, and the Error
        // branch yields the message that actionErrorMessage builds from the error result and
        // copyStrings.
        return when (val r = sessionClient.setPassword(newPassword, jwt)) {
            // Ok is matched by equality rather than an is check, and this branch reads nothing
            // from the result itself.
            SupabaseSessionClient.ActionResult.Ok -> {
                // Sign in again with the new credentials; without a stored
                // email or on failure, force a token refresh instead.
                val email = prefs.getString("user_email", "") ?: ""
                // The email comes from the user_email preference, with a missing or null value
                // turned into an empty string. Example: no stored email gives "", which is blank,
                // so no sign-in is attempted and fresh is null; an address made only of spaces is
                // treated the same way.
                val fresh = if (email.isNotBlank()) sessionClient.signInWithPassword(email, newPassword) else null
                // Both a failed sign-in result and the null from a skipped sign-in fail this check
                // and fall through to the refresh branch.
                if (fresh is SupabaseSessionClient.Result.Ok) {
                    // Hands the new session to persistSupabaseSession together with prefs and the
                    // appAuthToken, userName and isStaff states it works on.
                    persistSupabaseSession(activity, prefs, appAuthToken, userName, isStaff, fresh.session)
                } else {
                    // Fallback when no new session was obtained. It receives the same state
                    // references as the first refresh and only force differs. Its returned token
                    // is discarded, so whether this refresh succeeds does not change what invoke
                    // returns.
                    refreshAppAuthToken(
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
                // Success is reported once setPassword returned Ok, even if both the re-sign-in
                // and the fallback refresh failed afterwards.
                null
            }
            // Surface the user-visible error message.
            is SupabaseSessionClient.ActionResult.Error -> actionErrorMessage(copyStrings, r, true)
        }
    }
}
