/*
 * Runs an alias-based sign-in and turns its outcome into the EmailAuthResult the login screen
 * expects. invoke asks the session client for a session and checks that the session's e-mail looks
 * usable. Only then does it run the shared login completion with that session and the captured
 * state holders, clear three cached profile name entries and record the login method. Every other
 * outcome becomes the same generic error, so a caller sees Ok only after all of those steps have
 * run in that order.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.ui.screens.EmailAuthResult

/**
 * Signs in with a test alias and, when the session carries a valid e-mail, completes the authenticated login.
 */
internal class EmailOtpSignInLambda(
    private val sessionClient: com.peldanor.sponic.auth.SupabaseSessionClient,
    private val prefs: SharedPreferences,
    private val copyStrings: androidx.compose.runtime.MutableState<Map<String, String>>,
    private val language: androidx.compose.runtime.MutableState<Language>,
    private val loginHistoryPrefs: SharedPreferences,
    private val client: com.peldanor.sponic.network.SubtitleClient,
    private val appScope: kotlinx.coroutines.CoroutineScope,
    private val hasAuthenticatedBefore: androidx.compose.runtime.MutableState<Boolean>,
    private val interviewLanguage: androidx.compose.runtime.MutableState<Language>,
    private val userEmail: androidx.compose.runtime.MutableState<String>,
    private val userName: androidx.compose.runtime.MutableState<String>,
    private val userPhoto: androidx.compose.runtime.MutableState<String>,
    private val googleIdToken: androidx.compose.runtime.MutableState<String>,
    private val appAuthToken: androidx.compose.runtime.MutableState<String>,
    private val freshSignInRequested: androidx.compose.runtime.MutableState<Boolean>,
    private val sessionExpiredNotice: androidx.compose.runtime.MutableState<Boolean>,
    private val hasCompletedInterview: androidx.compose.runtime.MutableState<Boolean>,
    private val profileCompleteness: androidx.compose.runtime.MutableState<Int?>,
    private val profileShouldExtend: androidx.compose.runtime.MutableState<Boolean>,
    private val profileCompletionUserPrompt: androidx.compose.runtime.MutableState<String?>,
    private val profileCompletionSegments: androidx.compose.runtime.MutableState<List<com.peldanor.sponic.network.ProfileReflectionSegmentWire>>,
    private val appLanguagePickedLocally: androidx.compose.runtime.MutableState<Boolean>,
    private val appLanguageAccountGen: java.util.concurrent.atomic.AtomicInteger,
    private val appLanguageSavesInFlight: java.util.concurrent.atomic.AtomicInteger,
    private val appLanguageSaveMutex: kotlinx.coroutines.sync.Mutex,
    private val profileSyncClient: com.peldanor.sponic.network.ProfileSyncClient,
    private val activity: MainActivity,
    private val isStaff: androidx.compose.runtime.MutableState<Boolean>,
    private val isWelcomeMessageDismissed: androidx.compose.runtime.MutableState<Boolean>,
    private val screen: androidx.compose.runtime.MutableState<Screen>,
) {
    // There is no try around this call, so anything thrown by signInWithTestAlias propagates to
    // the caller instead of becoming an EmailAuthResult.Error.
    suspend operator fun invoke(alias: String): EmailAuthResult = when (val result = sessionClient.signInWithTestAlias(alias)) {
        is SupabaseSessionClient.Result.Ok -> {
            // A missing e-mail becomes an empty string, so the check below rejects it without a
            // separate null branch.
            val accountEmail = result.session.userEmail.orEmpty()
            // Only a non-blank address that contains @ counts as usable. For example, a@b passes,
            // while a null e-mail (now empty) or a value like user fails and falls to the generic
            // error, even though a session was obtained.
            if (accountEmail.isNotBlank() && accountEmail.contains("@")) {
                // The Google-specific inputs are blanked: an empty display name and a null photo,
                // ID token and server auth code. The account e-mail goes into the Google e-mail
                // slot, so the shared completion runs on the session alone. currentLanguage is
                // read from language here, before the call starts.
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
                    googleAccountEmail = accountEmail,
                    googlePhotoUrl = null,
                    googleSignInIdToken = null,
                    googleServerAuthCode = null,
                    supabaseSession = result.session,
                    currentLanguage = language.value,
                )
                // These removals run only after completeAuthenticatedLogin has returned, so the
                // three name keys are cleared whatever they held before. apply updates the
                // in-memory preferences at once and writes to disk in the background.
                prefs
                    .edit()
                    .remove("profile_first_name")
                    .remove("profile_last_name")
                    .remove("profile_display_name")
                    .apply()
                // The email_otp tag is recorded last, so the login history changes only for
                // sign-ins that got this far.
                rememberLastLoginMethod(loginHistoryPrefs, "email_otp")
                EmailAuthResult.Ok
            } else {
                // This uses the same key and English fallback as the Result.Error branch, so the
                // caller cannot tell a rejected e-mail from a failed sign-in. t is given the copy
                // map, the key and the fallback text.
                EmailAuthResult.Error(
                    t(copyStrings, "mobile.login.error.sign_in_generic", "Could not sign in. Try again.")
                )
            }
        }
        is SupabaseSessionClient.Result.Error ->
            EmailAuthResult.Error(
                t(copyStrings, "mobile.login.error.sign_in_generic", "Could not sign in. Try again.")
            )
    }
}
