/*
 * Resets the signed-in user's onboarding on the server and then restarts the basic profile
 * interview, all from one suspending call. The constructor holds the app-wide Compose state
 * holders, preferences and clients. Most of them are only passed on unchanged to
 * refreshAppAuthToken and preferredInterviewMode, which can read and update that shared state. The
 * steps must run in order: get a token, choose the next interview mode with it, then request the
 * reset. If the reset fails for an auth reason, it is retried once with a freshly refreshed token.
 * Only a successful reset clears the cached interview progress and navigates into the interview,
 * while every failure ends in an alert or a return to login.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.DinnerProfileGetClient
import com.peldanor.sponic.network.HostMvpProfileClient
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SubtitleClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.screens.ServerFirstNameCheck
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job

/**
 * Resets the user's onboarding on the server and restarts the basic profile interview.
 */
class RedoBasicProfileInterview(
        private val showAlert: DisappearingAlertController,
        private val interviewInfoClient: DinnerProfileGetClient,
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
        private val language: MutableState<Language>,
        private val hasCompletedInterview: MutableState<Boolean>,
        private val profileCompleteness: MutableState<Int?>,
) {
    // Marked operator so an instance is called like a function, and suspend so it must run inside
    // a coroutine. It returns nothing: its effects are the alerts, preference writes and changes
    // to screen and the other state holders. The first token request passes force = false, so
    // it asks for the current token rather than forcing a replacement.
    suspend operator fun invoke() {
            // Reset the onboarding server-side, then restart the basic profile interview.
            val token = refreshAppAuthToken(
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
                client,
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
                force = false,
            )
            // With no usable token, nothing is sent to the server. The user is sent to the login
            // screen, and the early return skips mode selection and the reset entirely.
            if (token.isNullOrBlank()) {
                showAlert("Sign in again before redoing your interview.")
                screen.value = Screen.Login
                return
            }
            // The mode is chosen once here, before the reset request, using the first token. It is
            // reused unchanged when the interview starts, even if the reset later succeeds only on
            // the retry with a different token.
            val nextMode = preferredInterviewMode(
                interviewInfoClient,
                language,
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
                client,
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
                token,
            )
            // Declared var because the auth retry below may replace this result. The language code
            // sent is read from the current language value at call time.
            var resetResult = interviewInfoClient.resetOnboarding(token, uiLanguage = language.value.code)
            // On an auth failure, retry once with a refreshed token.
            if (
                resetResult is DinnerProfileGetClient.Result.Error &&
                (resetResult.statusCode == 401 ||
                    resetResult.errorCode == "invalid_google_token" ||
                    resetResult.errorCode == "invalid_token")
            ) {
                // Passing force = true marks the earlier token as rejected. The trigger
                // accepts either signal on its own: status 401 with any error code retries, and so
                // does status 403 whose errorCode is "invalid_token". An error with status 500 and
                // no matching code does not retry.
                val freshToken = refreshAppAuthToken(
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
                    client,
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
                    force = true,
                )
                // Only one retry is ever made. If the refresh yields null or blank, resetResult
                // keeps the original auth error, so the Error branch below shows the generic reset
                // alert rather than sending the user to login.
                if (!freshToken.isNullOrBlank()) {
                    resetResult = interviewInfoClient.resetOnboarding(freshToken, uiLanguage = language.value.code)
                }
            }
            // Whichever attempt produced resetResult decides the outcome. A failure from either
            // the first request or the retry is reported the same way.
            when (resetResult) {
                is DinnerProfileGetClient.Result.Ok -> {
                    // Clear the locally cached interview flag and profile completeness
                    // so they no longer reflect the interview that was just reset.
                    prefs.edit()
                        .putBoolean("has_completed_interview", false)
                        .remove("profile_completeness")
                        .apply()
                    // Keeps the in-memory state in step with the preferences just written.
                    // Otherwise the UI would still treat the interview as completed until those
                    // values were reloaded.
                    hasCompletedInterview.value = false
                    // Null here matches the removed preference key: completeness is unknown, not
                    // zero.
                    profileCompleteness.value = null
                    // Runs only after the server confirms the reset, so the interview never
                    // restarts on top of onboarding data that still exists server-side. It
                    // receives the payoff hand-over job and its started flag together with screen,
                    // and source = "redo" marks this start as a redo rather than a first run.
                    startBasicProfileInterview(
                        onboardingPayoffHandOverJob,
                        onboardingPayoffHandOverStarted,
                        screen,
                        mode = nextMode,
                        entryPoint = "redo",
                    )
                }

                is DinnerProfileGetClient.Result.Error -> showAlert("Couldn't reset your interview. Try again.")
            }
    }
}
