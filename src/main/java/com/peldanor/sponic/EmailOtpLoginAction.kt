/*
 * Binds the sign-in clients, preference stores and shared Compose state holders into one callable
 * object, so a caller completing an email one-time-code login supplies only the address and the
 * code. Control passes straight through: invoke hands every captured dependency, plus the two
 * arguments, to completeEmailOtpLogin and returns its EmailAuthResult unchanged. The class keeps
 * no state of its own. The creator owns the MutableState holders, the two AtomicInteger counters
 * and the Mutex, and other code shares them. They must be the same instances the rest of the app
 * observes, counts with and locks, or separate copies would not coordinate.
 */
package com.peldanor.sponic

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.ProfileReflectionSegmentWire
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.network.SubtitleClient
import com.peldanor.sponic.ui.screens.EmailAuthResult

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** Completes email OTP sign-in. */
internal class EmailOtpLoginAction(
    private val sessionClient: SupabaseSessionClient,
    private val pendingOtpLogin: PendingOtpLogin,
    private val loginHistoryPrefs: SharedPreferences,
    private val language: MutableState<Language>,
    private val prefs: SharedPreferences,
    private val subtitleClient: SubtitleClient,
    private val appScope: CoroutineScope,
    private val hasAuthenticatedBefore: MutableState<Boolean>,
    private val interviewLanguage: MutableState<Language>,
    private val copyStrings: MutableState<Map<String, String>>,
    private val userEmail: MutableState<String>,
    private val userName: MutableState<String>,
    private val userPhoto: MutableState<String>,
    private val googleIdToken: MutableState<String>,
    private val appAuthToken: MutableState<String>,
    private val freshSignInRequested: MutableState<Boolean>,
    private val sessionExpiredNotice: MutableState<Boolean>,
    private val hasCompletedInterview: MutableState<Boolean>,
    private val profileCompleteness: MutableState<Int?>,
    private val profileShouldExtend: MutableState<Boolean>,
    private val profileCompletionUserPrompt: MutableState<String?>,
    private val profileCompletionSegments: MutableState<List<ProfileReflectionSegmentWire>>,
    private val appLanguagePickedLocally: MutableState<Boolean>,
    private val appLanguageAccountGen: AtomicInteger,
    private val appLanguageSavesInFlight: AtomicInteger,
    private val appLanguageSaveMutex: Mutex,
    private val profileSyncClient: ProfileSyncClient,
    private val activity: MainActivity,
    private val isStaff: MutableState<Boolean>,
    private val isWelcomeMessageDismissed: MutableState<Boolean>,
    private val screen: MutableState<Screen>,
) {
    // Suspends for as long as the delegated login does, so it must be called from a coroutine. The
    // email is forwarded as rawEmail exactly as received, with no trimming or case change here,
    // and code is passed on as token. Every argument is passed by name, so reordering parameters
    // cannot silently swap two holders of the same type, such as the many MutableState<String> or
    // MutableState<Boolean> ones. Adding a dependency means adding it both to the constructor and
    // to this call. Any exception from the delegated function propagates unchanged.
    suspend operator fun invoke(email: String, code: String): EmailAuthResult =
        completeEmailOtpLogin(
            sessionClient = sessionClient,
            pendingOtpLogin = pendingOtpLogin,
            loginHistoryPrefs = loginHistoryPrefs,
            language = language,
            prefs = prefs,
            subtitleClient = subtitleClient,
            appScope = appScope,
            hasAuthenticatedBefore = hasAuthenticatedBefore,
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
            isWelcomeMessageDismissed = isWelcomeMessageDismissed,
            screen = screen,
            rawEmail = email,
            token = code,
        )
}
