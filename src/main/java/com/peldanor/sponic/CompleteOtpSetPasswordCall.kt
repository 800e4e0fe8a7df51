/*
 * Provides a suspending entry point that finishes an OTP sign-in by setting a password. It
 * forwards the pending login, the chosen password and all related session, language and profile
 * state to completeOtpSetPassword. Arguments pass through in the same order with no values added,
 * and the EmailAuthResult comes back unchanged. The Mutex and the two AtomicInteger counters are
 * shared objects, so any locking or counting the callee does on them is shared with other code
 * that holds the same instances.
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

/**
 * password comes last, after screen, both here and in the callee. Arguments are positional, and
 * several neighbours share a type: userEmail, userName, userPhoto, googleIdToken and appAuthToken
 * are all MutableState<String>. Any reordering must be made in both signatures, or values will
 * silently land in the wrong holders. appScope is forwarded unchanged rather than replaced by a
 * scope created here.
 */
suspend fun completeOtpSetPasswordCall(
    pendingOtpLogin: PendingOtpLogin,
    sessionClient: SupabaseSessionClient,
    copyStrings: MutableState<Map<String, String>>,
    loginHistoryPrefs: SharedPreferences,
    language: MutableState<Language>,
    prefs: SharedPreferences,
    subtitleClient: SubtitleClient,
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
    activity: MainActivity,
    isStaff: MutableState<Boolean>,
    isWelcomeMessageDismissed: MutableState<Boolean>,
    screen: MutableState<Screen>,
    password: String,
): EmailAuthResult =
    completeOtpSetPassword(
        pendingOtpLogin,
        sessionClient,
        copyStrings,
        loginHistoryPrefs,
        language,
        prefs,
        subtitleClient,
        appScope,
        hasAuthenticatedBefore,
        interviewLanguage,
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
        isWelcomeMessageDismissed,
        screen,
        password,
    )
