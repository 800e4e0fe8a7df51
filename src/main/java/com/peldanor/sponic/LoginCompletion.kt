/*
 * Finishes every kind of sign-in the login screen offers. Each entry point obtains a Supabase
 * session its own way (email code, code plus optional password, email and password, Google ID
 * token) and then runs the shared completeAuthenticatedLogin: the session, email, name and photo
 * are stored, the app language of the sign-in is applied, and the member's profile from
 * host-mvp-profile decides staff status, interview completeness and the first screen, Home for a
 * member with a profile and the pre-interview onboarding otherwise (where the beta gate applies).
 * Failures come back as EmailAuthResult.Error with a message from the copy strings.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.AccountAvatarStore
import com.peldanor.sponic.model.CopyRegistryStore
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.model.ProfileKeys
import com.peldanor.sponic.model.brandMobileStrings
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.GoogleIdTokenPayload
import com.peldanor.sponic.network.HostMvpProfileClient
import com.peldanor.sponic.network.ProfileReflectionSegmentWire
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.network.SubtitleClient
import com.peldanor.sponic.ui.screens.EmailAuthResult
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** login_history key and values the login screen reads back (its LAST_LOGIN_METHOD_* constants). */
private const val LAST_LOGIN_METHOD_KEY = "spotka.lastLoginMethod"
private const val LAST_LOGIN_METHOD_GOOGLE = "google"
private const val LAST_LOGIN_METHOD_PASSWORD = "password"
private const val LAST_LOGIN_METHOD_EMAIL_OTP = "email_otp"

/**
 * Shared end of every sign-in. [supabaseSession] is stored when given; null means the caller has
 * already stored the session (the Google exchange does). The google* values describe the account
 * as the sign-in saw it: a blank name or null photo keeps what is known. [currentLanguage] becomes
 * the app language. The member's host-mvp-profile then sets staff status and the interview and
 * completeness state, and [screen] moves to Home when a profile exists, else to onboarding.
 */
internal suspend fun completeAuthenticatedLogin(
    loginHistoryPrefs: SharedPreferences,
    prefs: SharedPreferences,
    client: SubtitleClient,
    appScope: CoroutineScope,
    hasAuthenticatedBefore: MutableState<Boolean>,
    language: MutableState<Language>,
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
    sessionClient: SupabaseSessionClient,
    isWelcomeMessageDismissed: MutableState<Boolean>,
    screen: MutableState<Screen>,
    googleDisplayName: String,
    googleAccountEmail: String,
    googlePhotoUrl: String?,
    googleSignInIdToken: String?,
    googleServerAuthCode: String?,
    supabaseSession: SupabaseSessionClient.Session?,
    currentLanguage: Language,
) {
    if (supabaseSession != null) {
        persistSupabaseSession(activity, prefs, appAuthToken, userName, isStaff, supabaseSession)
    }
    val email = googleAccountEmail.trim().lowercase(Locale.ROOT)
        .ifBlank { supabaseSession?.userEmail.orEmpty() }
    val name = googleDisplayName.trim().ifBlank { userName.value }.ifBlank { email }
    val photo = AccountAvatarStore.photoAfterLogin(
        loginPhotoUrl = googlePhotoUrl,
        previousOwnerEmail = prefs.getString(AccountAvatarStore.USER_PHOTO_ACCOUNT, null)
            ?: prefs.getString(ProfileKeys.USER_EMAIL, null),
        previousPhotoUrl = prefs.getString(ProfileKeys.USER_PHOTO, null),
        newEmail = email,
    )
    prefs.edit().apply {
        putString(ProfileKeys.USER_EMAIL, email)
        putString(ProfileKeys.USER_NAME, name)
        if (!googleSignInIdToken.isNullOrBlank()) putString(ProfileKeys.GOOGLE_ID_TOKEN, googleSignInIdToken)
        putString("user_lang", currentLanguage.code)
    }.commit()
    AccountAvatarStore.write(prefs, email, photo)
    userEmail.value = email
    userName.value = name
    userPhoto.value = photo.orEmpty()
    if (!googleSignInIdToken.isNullOrBlank()) googleIdToken.value = googleSignInIdToken
    loginHistoryPrefs.edit().putBoolean("has_authenticated_before", true).apply()
    hasAuthenticatedBefore.value = true
    freshSignInRequested.value = false
    sessionExpiredNotice.value = false
    isWelcomeMessageDismissed.value = prefs.getBoolean("welcome_message_dismissed", false)
    // A new account generation: language saves queued before this sign-in are dropped.
    appLanguageAccountGen.incrementAndGet()
    if (currentLanguage.code != language.value.code) {
        language.value = currentLanguage
        copyStrings.value = brandMobileStrings(
            CopyRegistryStore.loadMobileStrings(prefs, currentLanguage.code),
            "Spotka",
            "spotka",
        )
    }
    val token = appAuthToken.value
    client.setIdToken(token)

    val profile = HostMvpProfileClient().fetchProfile(token, currentLanguage.code)
    if (profile is HostMvpProfileClient.Result.Ok) {
        val member = profile.response
        isStaff.value = member.is_staff
        hasCompletedInterview.value = member.has_profile
        profileCompleteness.value = member.completeness
        profileShouldExtend.value = member.should_extend
        profileCompletionUserPrompt.value = member.profile_completion_user_prompt
        profileCompletionSegments.value = member.profile_completion_segments.orEmpty()
        prefs.edit().apply {
            putBoolean(ProfileKeys.IS_STAFF, member.is_staff)
            putBoolean("has_completed_interview", member.has_profile)
            member.completeness?.let { putInt("profile_completeness", it) } ?: remove("profile_completeness")
        }.apply()
    }
    // A refused or failed profile read keeps the interview state known for this install; a
    // beta-gated member therefore lands on onboarding, where the beta gate check takes over.
    screen.value = if (hasCompletedInterview.value) Screen.Home else Screen.PreInterview()
}

/**
 * Verifies the emailed one-time [token] for [rawEmail] (`/auth/v1/verify`, type email). An
 * account without a password is offered one first: the session waits in [pendingOtpLogin] and
 * OfferSetPassword is returned, so completeOtpSetPassword or skipOtpSetPassword finish the
 * sign-in. Any other account is signed in at once.
 */
internal suspend fun completeEmailOtpLogin(
    sessionClient: SupabaseSessionClient,
    pendingOtpLogin: PendingOtpLogin,
    loginHistoryPrefs: SharedPreferences,
    language: MutableState<Language>,
    prefs: SharedPreferences,
    subtitleClient: SubtitleClient,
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
    rawEmail: String,
    token: String,
): EmailAuthResult {
    val email = rawEmail.trim().lowercase(Locale.ROOT)
    val verified = sessionClient.verifyEmailOtp(email, token.trim())
    if (verified is SupabaseSessionClient.Result.Error) {
        return EmailAuthResult.Error(
            message = authErrorMessage(copyStrings.value, verified),
            isOtpExpired = isOtpExpired(verified),
            isRateLimited = verified.statusCode == 429,
        )
    }
    val session = (verified as SupabaseSessionClient.Result.Ok).session
    val user = fetchAuthUser(sessionClient, session.accessToken)
    if (user != null && !user.hasPassword) {
        pendingOtpLogin.email = email
        pendingOtpLogin.session = session
        return EmailAuthResult.OfferSetPassword
    }
    completeAuthenticatedLogin(
        loginHistoryPrefs, prefs, subtitleClient, appScope, hasAuthenticatedBefore, language,
        interviewLanguage, copyStrings, userEmail, userName, userPhoto, googleIdToken, appAuthToken,
        freshSignInRequested, sessionExpiredNotice, hasCompletedInterview, profileCompleteness,
        profileShouldExtend, profileCompletionUserPrompt, profileCompletionSegments,
        appLanguagePickedLocally, appLanguageAccountGen, appLanguageSavesInFlight,
        appLanguageSaveMutex, profileSyncClient, activity, isStaff, sessionClient,
        isWelcomeMessageDismissed, screen,
        googleDisplayName = "",
        googleAccountEmail = session.userEmail ?: email,
        googlePhotoUrl = null,
        googleSignInIdToken = null,
        googleServerAuthCode = null,
        supabaseSession = session,
        currentLanguage = language.value,
    )
    rememberLastLoginMethod(loginHistoryPrefs, LAST_LOGIN_METHOD_EMAIL_OTP)
    return EmailAuthResult.Ok
}

/**
 * Saves [password] (`account-password`) for the code sign-in waiting in [pendingOtpLogin], then
 * completes that sign-in. A failed save leaves the sign-in pending, so the user can retry or skip.
 */
internal suspend fun completeOtpSetPassword(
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
): EmailAuthResult {
    val session = pendingOtpLogin.session
        ?: return EmailAuthResult.Error(t(copyStrings, "mobile.login.error.sign_in_generic", "Could not sign in. Try again."))
    val saved = sessionClient.setPassword(password, session.accessToken)
    if (saved is SupabaseSessionClient.ActionResult.Error) {
        return EmailAuthResult.Error(actionErrorMessage(copyStrings, saved, true))
    }
    completeAuthenticatedLogin(
        loginHistoryPrefs, prefs, subtitleClient, appScope, hasAuthenticatedBefore, language,
        interviewLanguage, copyStrings, userEmail, userName, userPhoto, googleIdToken, appAuthToken,
        freshSignInRequested, sessionExpiredNotice, hasCompletedInterview, profileCompleteness,
        profileShouldExtend, profileCompletionUserPrompt, profileCompletionSegments,
        appLanguagePickedLocally, appLanguageAccountGen, appLanguageSavesInFlight,
        appLanguageSaveMutex, profileSyncClient, activity, isStaff, sessionClient,
        isWelcomeMessageDismissed, screen,
        googleDisplayName = "",
        googleAccountEmail = session.userEmail ?: pendingOtpLogin.email.orEmpty(),
        googlePhotoUrl = null,
        googleSignInIdToken = null,
        googleServerAuthCode = null,
        supabaseSession = session,
        currentLanguage = language.value,
    )
    pendingOtpLogin.clear()
    rememberLastLoginMethod(loginHistoryPrefs, LAST_LOGIN_METHOD_PASSWORD)
    return EmailAuthResult.Ok
}

/**
 * The skip on the optional-password step: completes the pending code sign-in in [appScope] without
 * a password. Returns false when no sign-in is pending, which sends the login screen back to the
 * email step.
 */
internal fun skipOtpSetPassword(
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
): Boolean {
    val session = pendingOtpLogin.session ?: return false
    val email = pendingOtpLogin.email.orEmpty()
    pendingOtpLogin.clear()
    appScope.launch {
        completeAuthenticatedLogin(
            loginHistoryPrefs, prefs, subtitleClient, appScope, hasAuthenticatedBefore, language,
            interviewLanguage, copyStrings, userEmail, userName, userPhoto, googleIdToken, appAuthToken,
            freshSignInRequested, sessionExpiredNotice, hasCompletedInterview, profileCompleteness,
            profileShouldExtend, profileCompletionUserPrompt, profileCompletionSegments,
            appLanguagePickedLocally, appLanguageAccountGen, appLanguageSavesInFlight,
            appLanguageSaveMutex, profileSyncClient, activity, isStaff, sessionClient,
            isWelcomeMessageDismissed, screen,
            googleDisplayName = "",
            googleAccountEmail = session.userEmail ?: email,
            googlePhotoUrl = null,
            googleSignInIdToken = null,
            googleServerAuthCode = null,
            supabaseSession = session,
            currentLanguage = language.value,
        )
        rememberLastLoginMethod(loginHistoryPrefs, LAST_LOGIN_METHOD_EMAIL_OTP)
    }
    return true
}

/** Email and password sign-in (`mobile-signup` test_password_login, then verify). */
internal suspend fun completeEmailPasswordLogin(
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
    email: String,
    password: String,
): EmailAuthResult {
    val signedIn = sessionClient.signInWithPassword(email.trim().lowercase(Locale.ROOT), password)
    if (signedIn is SupabaseSessionClient.Result.Error) {
        return EmailAuthResult.Error(
            message = authErrorMessage(copyStrings.value, signedIn),
            isWrongPassword = signedIn.statusCode in 400..401,
            isRateLimited = signedIn.statusCode == 429,
        )
    }
    val session = (signedIn as SupabaseSessionClient.Result.Ok).session
    completeAuthenticatedLogin(
        loginHistoryPrefs, prefs, client, appScope, hasAuthenticatedBefore, language,
        interviewLanguage, copyStrings, userEmail, userName, userPhoto, googleIdToken, appAuthToken,
        freshSignInRequested, sessionExpiredNotice, hasCompletedInterview, profileCompleteness,
        profileShouldExtend, profileCompletionUserPrompt, profileCompletionSegments,
        appLanguagePickedLocally, appLanguageAccountGen, appLanguageSavesInFlight,
        appLanguageSaveMutex, profileSyncClient, activity, isStaff, sessionClient,
        isWelcomeMessageDismissed, screen,
        googleDisplayName = "",
        googleAccountEmail = session.userEmail ?: email,
        googlePhotoUrl = null,
        googleSignInIdToken = null,
        googleServerAuthCode = null,
        supabaseSession = session,
        currentLanguage = language.value,
    )
    rememberLastLoginMethod(loginHistoryPrefs, LAST_LOGIN_METHOD_PASSWORD)
    return EmailAuthResult.Ok
}

/**
 * Google sign-in after Credential Manager: the ID token is exchanged for a session, the sign-in
 * completes with the Google name, email and photo, and [chosenLanguage] is saved as the member's
 * own app-language pick.
 */
internal suspend fun completeGoogleLogin(
    sessionClient: SupabaseSessionClient,
    copyStrings: MutableState<Map<String, String>>,
    loginHistoryPrefs: SharedPreferences,
    prefs: SharedPreferences,
    client: SubtitleClient,
    appScope: CoroutineScope,
    hasAuthenticatedBefore: MutableState<Boolean>,
    language: MutableState<Language>,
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
    name: String,
    email: String,
    photo: String,
    claims: GoogleIdTokenPayload?,
    idToken: String,
    chosenLanguage: Language,
    nonce: String?,
): EmailAuthResult {
    val exchanged = exchangeGoogleTokenForSession(sessionClient, activity, prefs, appAuthToken, userName, isStaff, idToken, nonce)
    if (exchanged is SupabaseSessionClient.Result.Error) {
        return EmailAuthResult.Error(
            t(copyStrings, "mobile.login.error.google_sign_in_failed", "Google sign-in failed. Try again."),
        )
    }
    val session = (exchanged as SupabaseSessionClient.Result.Ok).session
    completeAuthenticatedLogin(
        loginHistoryPrefs, prefs, client, appScope, hasAuthenticatedBefore, language,
        interviewLanguage, copyStrings, userEmail, userName, userPhoto, googleIdToken, appAuthToken,
        freshSignInRequested, sessionExpiredNotice, hasCompletedInterview, profileCompleteness,
        profileShouldExtend, profileCompletionUserPrompt, profileCompletionSegments,
        appLanguagePickedLocally, appLanguageAccountGen, appLanguageSavesInFlight,
        appLanguageSaveMutex, profileSyncClient, activity, isStaff, sessionClient,
        isWelcomeMessageDismissed, screen,
        googleDisplayName = name.ifBlank { claims?.name.orEmpty() },
        googleAccountEmail = email.ifBlank { claims?.email ?: session.userEmail.orEmpty() },
        googlePhotoUrl = photo.ifBlank { claims?.picture.orEmpty() },
        googleSignInIdToken = idToken,
        googleServerAuthCode = null,
        supabaseSession = null,
        currentLanguage = chosenLanguage,
    )
    persistPreferredLanguage(
        prefs = prefs,
        appLanguagePickedLocally = appLanguagePickedLocally,
        appLanguageAccountGen = appLanguageAccountGen,
        appLanguageSavesInFlight = appLanguageSavesInFlight,
        appScope = appScope,
        appAuthToken = appAuthToken,
        appLanguageSaveMutex = appLanguageSaveMutex,
        profileSyncClient = profileSyncClient,
        lang = chosenLanguage,
        explicitPick = true,
    )
    rememberLastLoginMethod(loginHistoryPrefs, LAST_LOGIN_METHOD_GOOGLE)
    return EmailAuthResult.Ok
}

/** Mails a one-time sign-in code to [email] (`/auth/v1/otp`), in the current UI language. */
internal suspend fun sendEmailOtp(
    sessionClient: SupabaseSessionClient,
    language: MutableState<Language>,
    copyStrings: MutableState<Map<String, String>>,
    email: String,
): EmailAuthResult =
    when (val sent = sessionClient.sendEmailOtp(email.trim().lowercase(Locale.ROOT), language.value.code)) {
        is SupabaseSessionClient.ActionResult.Ok -> EmailAuthResult.Ok
        is SupabaseSessionClient.ActionResult.Error -> EmailAuthResult.Error(
            message = actionErrorMessage(copyStrings, sent, false),
            isRateLimited = sent.statusCode == 429,
        )
    }

/** Records how the member last signed in; the login screen offers that way first next time. */
internal fun rememberLastLoginMethod(loginHistoryPrefs: SharedPreferences, method: String) {
    loginHistoryPrefs.edit().putString(LAST_LOGIN_METHOD_KEY, method).apply()
}

/**
 * Saves [lang] as the app language. An explicit pick is remembered as made on this device and
 * sent to the server (`profile-save` app_language); an adopted language is only stored locally.
 */
internal fun persistPreferredLanguage(
    prefs: SharedPreferences,
    appLanguagePickedLocally: MutableState<Boolean>,
    appLanguageAccountGen: AtomicInteger,
    appLanguageSavesInFlight: AtomicInteger,
    appScope: CoroutineScope,
    appAuthToken: MutableState<String>,
    appLanguageSaveMutex: Mutex,
    profileSyncClient: ProfileSyncClient,
    lang: Language,
    explicitPick: Boolean,
) = persistAppLanguage(
    prefs,
    { appLanguagePickedLocally.value },
    { appLanguagePickedLocally.value = it },
    appLanguageAccountGen,
    appLanguageSavesInFlight,
    appScope,
    { appAuthToken.value },
    appLanguageSaveMutex,
    profileSyncClient,
    lang,
    explicitPick,
)

/** [persistPreferredLanguage] over getter and setter functions instead of state holders. */
internal fun persistAppLanguage(
    prefs: SharedPreferences,
    getAppLanguagePickedLocally: () -> Boolean,
    setAppLanguagePickedLocally: (Boolean) -> Unit,
    appLanguageAccountGen: AtomicInteger,
    appLanguageSavesInFlight: AtomicInteger,
    scope: CoroutineScope,
    getAppAuthToken: () -> String?,
    appLanguageSaveMutex: Mutex,
    profileSyncClient: ProfileSyncClient,
    lang: Language,
    explicitPick: Boolean,
) {
    prefs.edit().putString("user_lang", lang.code).apply()
    if (!explicitPick) return
    if (!getAppLanguagePickedLocally()) setAppLanguagePickedLocally(true)
    pushAppLanguageToServer(
        appLanguageAccountGen,
        appLanguageSavesInFlight,
        scope,
        getAppAuthToken,
        appLanguageSaveMutex,
        profileSyncClient,
        lang.code,
    )
}

/**
 * Sends the app language [code] with `profile-save` in [scope]. Saves run one at a time under the
 * mutex and are counted in [appLanguageSavesInFlight] while queued or running; a save whose account
 * generation has moved on (sign-out, another account) is dropped unsent.
 */
internal fun pushAppLanguageToServer(
    appLanguageAccountGen: AtomicInteger,
    appLanguageSavesInFlight: AtomicInteger,
    scope: CoroutineScope,
    getAppAuthToken: () -> String?,
    appLanguageSaveMutex: Mutex,
    profileSyncClient: ProfileSyncClient,
    code: String,
) {
    val generation = appLanguageAccountGen.get()
    appLanguageSavesInFlight.incrementAndGet()
    scope.launch {
        try {
            appLanguageSaveMutex.withLock {
                if (appLanguageAccountGen.get() != generation) return@withLock
                val token = getAppAuthToken()?.takeIf { it.isNotBlank() } ?: return@withLock
                profileSyncClient.saveProfile(token, mapOf("app_language" to code))
            }
        } finally {
            appLanguageSavesInFlight.decrementAndGet()
        }
    }
}

/** Copy string for [key], or [fallback] when the copy bundle lacks it. */
internal fun t(copyStrings: MutableState<Map<String, String>>, key: String, fallback: String): String =
    copyText(copyStrings.value, key, fallback = fallback)

/** Copy string for [key] from a copy map, or [fallback]. */
internal fun translate(copyStrings: Map<String, String>, key: String, fallback: String): String =
    copyText(copyStrings, key, fallback = fallback)

/** True for GoTrue's answer to an expired or already used one-time code. */
private fun isOtpExpired(error: SupabaseSessionClient.Result.Error): Boolean =
    error.errorCode.contains("expired", ignoreCase = true) ||
        error.message.orEmpty().contains("expired", ignoreCase = true)

/** The message shown for a failed sign-in step. */
internal fun authErrorMessage(copyStrings: Map<String, String>, error: SupabaseSessionClient.Result.Error): String =
    if (isOtpExpired(error)) {
        translate(copyStrings, "mobile.login.otp.expired", "That code expired. Request a new one.")
    } else {
        translate(copyStrings, "mobile.login.error.sign_in_generic", "Could not sign in. Try again.")
    }

/** The message shown for a failed account action; [passwordSave] for the password calls. */
internal fun actionErrorMessage(
    copyStrings: MutableState<Map<String, String>>,
    error: SupabaseSessionClient.ActionResult.Error,
    passwordSave: Boolean,
): String = when {
    passwordSave && error.errorCode.contains("weak_password") ->
        t(copyStrings, "mobile.settings.account.password_too_short", "Use at least 8 characters.")
    passwordSave ->
        t(copyStrings, "mobile.settings.account.password_save_failed", "Could not save password. Try again.")
    else -> t(copyStrings, "mobile.login.error.sign_in_generic", "Could not sign in. Try again.")
}
