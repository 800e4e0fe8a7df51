/*
 * Completes sign-in from an email link. It awaits redemption of the link through the activity's
 * launch navigation state, then branches on the session client's result. A successful result with
 * a user email records the login method and hands the session and all shared UI state to
 * completeAuthenticatedLogin. It then routes either to a return route taken from the link or to a
 * prefilled feedback thread with Fern. Failures of any kind are reported to AuthFailureTelemetry
 * and shown as an alert, and on every non-cancelled path the activity's pending link is cleared
 * only if it still matches the link being handled.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.analytics.AuthFailureTelemetry
import com.peldanor.sponic.auth.EmailAuthLink
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.AppRoute
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.ProfileReflectionSegmentWire
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.network.SubtitleClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.screens.FernPrefillDraft
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Redeems a pending email auth link and completes sign-in once a session has
 * been established. The pending link is cleared after the attempt finishes,
 * unless the work is cancelled.
 */
internal suspend fun verifyEmailAuthLink(
    emailAuthLink: EmailAuthLink?,
    activity: MainActivity,
    sessionClient: SupabaseSessionClient,
    showAlert: DisappearingAlertController,
    copyStrings: MutableState<Map<String, String>>,
    loginHistoryPrefs: SharedPreferences,
    language: MutableState<Language>,
    prefs: SharedPreferences,
    client: SubtitleClient,
    appScope: CoroutineScope,
    hasAuthenticatedBefore: MutableState<Boolean>,
    interviewLanguage: MutableState<Language>,
    userEmail: MutableState<String>,
    userName: MutableState<String>,
    userPhoto: MutableState<String>,
    googleIdToken: MutableState<String>,
    appAuthToken: MutableState<String>,
    freshSignInRequested: MutableState<Boolean>,
    sessionExpiredNotice: MutableState<Boolean>,
    hasCompletedInterview: MutableState<Boolean>,
    profileCompleteness: MutableState<Int?>,
    profileShouldExtend: MutableState<Boolean>,
    profileCompletionUserPrompt: MutableState<String?>,
    profileCompletionSegments: MutableState<List<ProfileReflectionSegmentWire>>,
    appLanguagePickedLocally: MutableState<Boolean>,
    appLanguageAccountGen: AtomicInteger,
    appLanguageSavesInFlight: AtomicInteger,
    appLanguageSaveMutex: Mutex,
    profileSyncClient: ProfileSyncClient,
    isStaff: MutableState<Boolean>,
    isWelcomeMessageDismissed: MutableState<Boolean>,
    screen: MutableState<Screen>,
    pendingSignedOutAppRoute: MutableState<AppRoute?>,
) {
    // A null link means there is nothing to redeem, so the function returns without touching
    // state, alerts or telemetry.
    val link = emailAuthLink ?: return
    try {
        // Suspends until redemption finishes; an exception thrown here or later in the success
        // path falls to the generic catch below.
        val result = activity.launchNavigationState
            .redeemEmailAuthLink(link, sessionClient)
            .await()
        when (result) {
            is SupabaseSessionClient.Result.Ok -> {
                val session = result.session
                val email = session.userEmail
                // A session without a user email cannot complete login, so it is reported as
                // systemic and shown with the generic sign-in message, and the link is still
                // cleared afterwards.
                if (email.isNullOrBlank()) {
                    AuthFailureTelemetry.report(
                        provider = AuthFailureTelemetry.Provider.EMAIL,
                        stage = "magic_link_verify",
                        errorCode = "missing_user_email",
                        systemic = true,
                    )
                    showAlert(
                        translate(
                            copyStrings.value,
                            "mobile.login.error.sign_in_generic",
                            "Could not sign in. Try again.",
                        ),
                    )
                } else {
                    // Recorded before login completes, in the login history preferences, which are
                    // also passed as prefs below.
                    rememberLastLoginMethod(loginHistoryPrefs, "email_otp")
                    // The email comes from the session's userEmail, already checked as non-blank,
                    // and the current language is read once at call time.
                    completeAuthenticatedLogin(
                        loginHistoryPrefs = loginHistoryPrefs,
                        prefs = prefs,
                        client = client,
                        appScope = appScope,
                        hasAuthenticatedBefore = hasAuthenticatedBefore,
                        language = language,
                        interviewLanguage = interviewLanguage,
                        copyStrings = copyStrings,
                        userEmail = userEmail,
                        userName = userName,
                        userPhoto = userPhoto,
                        googleIdToken = googleIdToken,
                        appAuthToken = appAuthToken,
                        freshSignInRequested = freshSignInRequested,
                        sessionExpiredNotice = sessionExpiredNotice,
                        hasCompletedInterview = hasCompletedInterview,
                        profileCompleteness = profileCompleteness,
                        profileShouldExtend = profileShouldExtend,
                        profileCompletionUserPrompt = profileCompletionUserPrompt,
                        profileCompletionSegments = profileCompletionSegments,
                        appLanguagePickedLocally = appLanguagePickedLocally,
                        appLanguageAccountGen = appLanguageAccountGen,
                        appLanguageSavesInFlight = appLanguageSavesInFlight,
                        appLanguageSaveMutex = appLanguageSaveMutex,
                        profileSyncClient = profileSyncClient,
                        activity = activity,
                        isStaff = isStaff,
                        sessionClient = sessionClient,
                        isWelcomeMessageDismissed = isWelcomeMessageDismissed,
                        screen = screen,
                        googleDisplayName = "",
                        googleAccountEmail = email,
                        googlePhotoUrl = null,
                        googleSignInIdToken = null,
                        googleServerAuthCode = null,
                        supabaseSession = session,
                        currentLanguage = language.value,
                    )
                    // returnTo is mapped only when present; if the mapping yields null, the link
                    // behaves as if it had no return route and may fall through to the feedback
                    // check.
                    val authReturnRoute = link.returnTo?.let(::emailAuthReturnRoute)
                    if (authReturnRoute != null) {
                        // A return route takes priority, so the feedback thread below is not
                        // opened when one is set.
                        pendingSignedOutAppRoute.value = authReturnRoute
                    } else if (link.fernTopic == "feedback") {
                        // Stores the translated opener under the fern-message key before switching
                        // screens, so the thread can start with that draft; the English fallback
                        // is used when the copy string is absent.
                        FernPrefillDraft.store(
                            "fern-message",
                            copyText(
                                copyStrings.value,
                                "mobile.messages.feedback_opener",
                                fallback = "I have some feedback about Spotka.",
                            ),
                        )
                        // The random UUID gives each sign-in a distinct thread identity, for
                        // example email-auth- followed by a fresh UUID string.
                        screen.value = Screen.MessageThread(
                            conversationId = null,
                            kind = "fern",
                            title = copyText(
                                copyStrings.value,
                                "mobile.messages.fern_name",
                                fallback = "Fern",
                            ),
                            launchNonce = "email-auth-${UUID.randomUUID()}",
                        )
                    }
                }
            }
            is SupabaseSessionClient.Result.Error -> {
                // Server errors keep their status and error codes, and isSystemic decides from
                // those two values whether the failure is flagged as systemic.
                AuthFailureTelemetry.report(
                    provider = AuthFailureTelemetry.Provider.EMAIL,
                    stage = "magic_link_verify",
                    errorCode = result.errorCode,
                    statusCode = result.statusCode,
                    systemic = AuthFailureTelemetry.isSystemic(result.statusCode, result.errorCode),
                )
                // The alert text comes from authErrorMessage for this specific result, not from
                // the generic sign-in message.
                showAlert(authErrorMessage(copyStrings.value, result))
            }
        }
        // The equality check stops this older attempt from clearing a newer link that replaced it
        // while redemption was suspended.
        if (activity.pendingEmailAuthLink == link) {
            activity.pendingEmailAuthLink = null
            activity.launchNavigationState.clearEmailAuthLink(link)
        }
    } catch (cancellation: CancellationException) {
        // Rethrowing lets coroutine cancellation propagate and skips the clearing below, so the
        // pending link stays in place; kotlinx's CancellationException is this same Java type.
        throw cancellation
    } catch (error: Throwable) {
        // Unexpected exceptions are reported by their simple class name, with unexpected_error
        // used when that name is blank, as it is for anonymous classes.
        AuthFailureTelemetry.report(
            provider = AuthFailureTelemetry.Provider.EMAIL,
            stage = "magic_link_verify",
            errorCode = error.javaClass.simpleName.ifBlank { "unexpected_error" },
            systemic = true,
        )
        showAlert(
            translate(
                copyStrings.value,
                "mobile.login.error.sign_in_generic",
                "Could not sign in. Try again.",
            ),
        )
        // Uses the same guarded clearing as the normal path, so a link whose handling threw is
        // dropped from the pending state just as after a returned result.
        if (activity.pendingEmailAuthLink == link) {
            activity.pendingEmailAuthLink = null
            activity.launchNavigationState.clearEmailAuthLink(link)
        }
    }
}
