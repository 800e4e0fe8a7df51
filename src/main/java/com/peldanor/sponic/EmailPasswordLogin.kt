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

// Email/password sign-in: hands the entered credentials together with the
// captured app state to completeEmailPasswordLogin.
internal suspend fun emailPasswordLogin(
    email: String,
    password: String,
    sessionClient: SupabaseSessionClient,
    loginHistoryPrefs: SharedPreferences,
    language: MutableState<Language>,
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
    activity: MainActivity,
    isStaff: MutableState<Boolean>,
    isWelcomeMessageDismissed: MutableState<Boolean>,
    screen: MutableState<Screen>,
): EmailAuthResult = completeEmailPasswordLogin(
    sessionClient = sessionClient,
    loginHistoryPrefs = loginHistoryPrefs,
    language = language,
    prefs = prefs,
    client = client,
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
    email = email,
    password = password,
)
