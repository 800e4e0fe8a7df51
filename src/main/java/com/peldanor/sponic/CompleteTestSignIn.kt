/*
 * Signs in using a test refresh token. The token is exchanged through the session client's
 * refresh. A session that carries an email is then handed, along with every piece of shared login,
 * language, profile and screen state, to completeAuthenticatedLogin. Each outcome is logged under
 * the SponicTest tag. Whatever happens once the refresh starts, the activity's pending test
 * refresh token is cleared afterwards, so the token is consumed by a single attempt.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.ProfileReflectionSegmentWire
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.network.SubtitleClient
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal suspend fun completeTestSignIn(
    testRefreshToken: String?,
    sessionClient: SupabaseSessionClient,
    activity: MainActivity,
    language: MutableState<Language>,
    loginHistoryPrefs: SharedPreferences,
    prefs: SharedPreferences,
    client: SubtitleClient,
    appScope: CoroutineScope,
    hasAuthenticatedBefore: MutableState<Boolean>,
    interviewLanguage: MutableState<Language>,
    copyStrings: MutableState<Map<String, String>>,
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
    screen: MutableState<Screen>
) {
    // A null token returns before the try block, so in that case pendingTestRefreshToken on the
    // activity is left as it is.
    val rt = testRefreshToken ?: return
    try {
        // The when covers both Result variants. Only Ok with a usable email leads to sign-in;
        // every other outcome is only logged.
        when (val out = sessionClient.refresh(rt)) {
            is SupabaseSessionClient.Result.Ok -> {
                val em = out.session.userEmail
                // An email that is null, empty or only whitespace counts as a failed refresh and
                // is logged as no_email instead of completing the login.
                if (!em.isNullOrBlank()) {
                    // The trailing arguments are an empty string, the session's email, three
                    // nulls, the refreshed session and the language's present value. Language is
                    // therefore passed both as the state and as its current value.
                    completeAuthenticatedLogin(
                        loginHistoryPrefs,
                        prefs,
                        client,
                        appScope,
                        hasAuthenticatedBefore,
                        language,
                        interviewLanguage,
                        copyStrings,
                        userEmail,
                        userName,
                        userPhoto,
                        googleIdToken,
                        appAuthToken,
                        freshSignInRequested,
                        sessionExpiredNotice,
                        hasCompletedInterview,
                        profileCompleteness,
                        profileShouldExtend,
                        profileCompletionUserPrompt,
                        profileCompletionSegments,
                        appLanguagePickedLocally,
                        appLanguageAccountGen,
                        appLanguageSavesInFlight,
                        appLanguageSaveMutex,
                        profileSyncClient,
                        activity,
                        isStaff,
                        sessionClient,
                        isWelcomeMessageDismissed,
                        screen,
                        "",
                        em,
                        null,
                        null,
                        null,
                        out.session,
                        language.value
                    )
                    // This is reached only after completeAuthenticatedLogin returns without
                    // throwing.
                    Log.i("SponicTest", "test session signed in")
                } else {
                    // The session is discarded without touching any login state, and control falls
                    // through to the finally block.
                    SentryLogcatAdapter.w("SponicTest", "test session refresh failed: no_email")
                }
            }
            is SupabaseSessionClient.Result.Error ->
                SentryLogcatAdapter.w("SponicTest", "test session refresh failed: ${out.errorCode}")
        }
    } finally {
        // This runs after success, after a logged failure, and also when refresh or the login
        // completion throws. In every case the test token is not left pending on the activity.
        activity.pendingTestRefreshToken = null
    }
}
