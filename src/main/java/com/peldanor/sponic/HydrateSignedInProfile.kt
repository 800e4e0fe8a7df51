/*
 * Fetches the signed-in account's auth user and stored profile in parallel, then reconciles them
 * with local UI state and SharedPreferences. A snapshot taken before the requests lets later steps
 * skip server values when the user changed interview language or personalized taps while waiting.
 * The whole run stops if the auth token changed during the requests. Name, email and photo prefer
 * the server profile, then the auth user, then the Google ID token payload. App language either
 * adopts the server choice or pushes the local one, coordinated through the shared in-flight
 * counter, account generation and mutex.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.AccountAvatarStore
import com.peldanor.sponic.model.CopyRegistryStore
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.model.brandMobileStrings
import com.peldanor.sponic.network.decodeGoogleIdToken
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.ui.screens.MemberPersonalizedSetting
import com.peldanor.sponic.ui.screens.ServerFirstNameCheck
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/** Loads server-backed profile fields for the signed-in account and applies them to local state. */
internal suspend fun CoroutineScope.hydrateSignedInProfile(
    interviewLanguageSeq: MutableState<Int>,
    interviewLanguageSaving: MutableState<Boolean>,
    interviewLanguagePending: MutableState<Language?>,
    appLanguageSavesInFlight: AtomicInteger,
    prefs: SharedPreferences,
    scope: CoroutineScope,
    getAppAuthToken: () -> String?,
    supabaseSessionClient: SupabaseSessionClient,
    getPersonalizedTaps: () -> Int,
    profileSyncClient: ProfileSyncClient,
    getGoogleIdToken: () -> String?,
    getUserEmail: () -> String,
    setServerFirstNameCheck: (ServerFirstNameCheck?) -> Unit,
    setInterviewLanguageConfirmed: (Language?) -> Unit,
    getInterviewLanguage: () -> Language,
    setInterviewLanguage: (Language) -> Unit,
    setAppLanguagePickedLocally: (Boolean) -> Unit,
    getAppLanguagePickedLocally: () -> Boolean,
    setLanguage: (Language) -> Unit,
    getLanguage: () -> Language,
    setCopyStrings: (Map<String, String>) -> Unit,
    appLanguageAccountGen: AtomicInteger,
    appLanguageSaveMutex: Mutex,
    getPersonalizedOnly: () -> Boolean,
    setPersonalizedOnly: (Boolean) -> Unit,
    getDebugMode: () -> Boolean,
    setDebugMode: (Boolean) -> Unit,
    getRemoteDiagnosticsEnabled: () -> Boolean,
    setRemoteDiagnosticsEnabled: (Boolean) -> Unit,
    setRemoteDiagnosticsAuthorized: (Boolean) -> Unit,
    setUserName: (String?) -> Unit,
    setUserEmail: (String?) -> Unit,
    setUserPhoto: (String?) -> Unit,
) {
    // A missing or blank token means there is nothing to hydrate; this token is also the identity
    // that aborted() compares against.
    val token = getAppAuthToken()?.takeIf { it.isNotBlank() } ?: return
    // Values captured before any network call, so later steps can spot local edits made while the
    // requests were pending; the timestamp marks when the first-name question was asked, not when
    // it was answered.
    val staleGuard =
        object {
            val interviewLangSeq = interviewLanguageSeq.value
            val personalizedTaps = getPersonalizedTaps()
            val serverFirstNameAskedAtMillis = System.currentTimeMillis()
        }

    // A sign-out or account switch during the awaits changes the token, so the fetched data
    // belongs to another session and is dropped.
    suspend fun aborted(): Boolean = getAppAuthToken() != token

    // Both requests run concurrently; a failed auth-user call becomes null via getOrNull, while
    // the profile result stays a Result so Ok can be told apart from failure.
    val authUserDeferred =
        async {
            fetchAuthUser(supabaseSessionClient, token)
        }
    val profileDeferred =
        async {
            fetchServerProfile(profileSyncClient, token)
        }
    val authUser = authUserDeferred.await()
    val profileResult = profileDeferred.await()
    if (aborted()) return

    val googlePayload = decodeGoogleIdToken(getGoogleIdToken())
    // Trimming before the blank check means an auth email of only spaces falls through to the
    // Google payload.
    val resolvedEmail =
        authUser?.email?.trim()?.takeIf { it.isNotBlank() }
            ?: googlePayload?.email?.trim()?.takeIf { it.isNotBlank() }
    val serverProfile = (profileResult as? ProfileSyncClient.Result.Ok)?.data?.profile
    val resolvedName =
        serverProfile?.display_name?.trim()?.takeIf { it.isNotBlank() }
            ?: authUser?.displayName?.trim()?.takeIf { it.isNotBlank() }
            ?: googlePayload?.name?.trim()?.takeIf { it.isNotBlank() }
    // Kept apart from resolvedPhoto because the avatar is cleared near the end only when both the
    // server avatar and this fallback are absent.
    val nativePhotoFallback =
        authUser?.avatarUrl?.trim()?.takeIf { it.isNotBlank() }
            ?: googlePayload?.picture?.trim()?.takeIf { it.isNotBlank() }
    val resolvedPhoto =
        serverProfile?.avatar_url?.trim()?.takeIf { it.isNotBlank() } ?: nativePhotoFallback
    // Falls back to the currently stored email, which then keys the first-name check and the
    // avatar.
    val avatarAccountEmail = resolvedEmail ?: getUserEmail()
    // Only an Ok response is reported, so a failed fetch never reads as "no first name".
    if (profileResult is ProfileSyncClient.Result.Ok) {
        val firstName = serverProfile?.first_name
        setServerFirstNameCheck(
            ServerFirstNameCheck(
                avatarAccountEmail,
                !firstName.isNullOrBlank(),
                staleGuard.serverFirstNameAskedAtMillis,
            ),
        )
    }

    // The server interview language is applied only if nothing changed locally: sequence
    // unchanged, no save running and nothing pending.
    if (
        staleGuard.interviewLangSeq == interviewLanguageSeq.value &&
        !interviewLanguageSaving.value &&
        interviewLanguagePending.value == null &&
        serverProfile != null
    ) {
        // Codes not found in INTERVIEW_LOCALES yield null and leave the local choice untouched.
        val serverInterview =
            serverProfile.interview_language
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?.let { code -> Language.INTERVIEW_LOCALES.find { it.code == code } }
        if (serverInterview != null) {
            setInterviewLanguageConfirmed(serverInterview)
            // The confirmed language is always set, but state and prefs change only when the code
            // differs.
            if (serverInterview.code != getInterviewLanguage().code) {
                setInterviewLanguage(serverInterview)
                prefs.edit().putString("interview_lang", serverInterview.code).apply()
            }
        }
    }

    // Any app-language save still running skips reconciliation, so an older server value cannot
    // override it.
    val appLanguageRace = appLanguageSavesInFlight.get() != 0
    if (profileResult is ProfileSyncClient.Result.Ok && !appLanguageRace) {
        // Read then cleared: a language picked locally during this hydrate wins this round, and
        // the flag starts fresh afterwards.
        val pickedLocallyDuringHydrate = getAppLanguagePickedLocally()
        setAppLanguagePickedLocally(false)
        val serverApp =
            serverProfile?.app_language
                ?.trim()
                ?.lowercase()
                ?.let { code -> Language.UI_LOCALES.find { it.code == code } }
        // A non-blank app_language_set_at means a choice was recorded on the server; without it
        // the server value is not adopted.
        val appDecisionRecorded = !serverProfile?.app_language_set_at.isNullOrBlank()
        when {
            // Example: server "de" recorded, local "en", no local pick, so the UI switches to
            // "de", reloads copy strings and persists locally with false as the last argument.
            serverApp != null && appDecisionRecorded && !pickedLocallyDuringHydrate -> {
                if (serverApp.code != getLanguage().code) {
                    setLanguage(serverApp)
                    setCopyStrings(
                        brandMobileStrings(
                            CopyRegistryStore.loadMobileStrings(prefs, serverApp.code),
                            "Spotka",
                            "spotka",
                        ),
                    )
                    persistAppLanguage(
                        prefs,
                        getAppLanguagePickedLocally,
                        setAppLanguagePickedLocally,
                        appLanguageAccountGen,
                        appLanguageSavesInFlight,
                        scope,
                        getAppAuthToken,
                        appLanguageSaveMutex,
                        profileSyncClient,
                        serverApp,
                        false,
                    )
                }
            }
            // Otherwise the local code is pushed when the server value is unknown, unrecorded, or
            // differs after a local pick; a recorded match does nothing.
            serverApp == null || !appDecisionRecorded || serverApp.code != getLanguage().code -> {
                pushAppLanguageToServer(
                    appLanguageAccountGen,
                    appLanguageSavesInFlight,
                    scope,
                    getAppAuthToken,
                    appLanguageSaveMutex,
                    profileSyncClient,
                    getLanguage().code,
                )
            }
        }
    }

    if (profileResult is ProfileSyncClient.Result.Ok) {
        // An empty gender removes the key, and profile_gender_read_for records which account the
        // value was read for.
        val serverGender = serverProfile?.gender?.trim().orEmpty()
        prefs.edit().apply {
            if (serverGender.isNotEmpty()) {
                putString("profile_gender", serverGender)
            } else {
                remove("profile_gender")
            }
            val genderAccount = avatarAccountEmail.trim()
            if (genderAccount.isNotEmpty()) {
                putString("profile_gender_read_for", genderAccount)
            } else {
                remove("profile_gender_read_for")
            }
            apply()
        }
    }

    if (profileResult is ProfileSyncClient.Result.Ok) {
        val pullResponse = profileResult.data
        // True when the personalization toggle was tapped during the fetch; afterLoad receives it
        // with the server and local values.
        val localWins = getPersonalizedTaps() != staleGuard.personalizedTaps
        setPersonalizedOnly(
            MemberPersonalizedSetting.afterLoad(
                pullResponse.personalized_only,
                getPersonalizedOnly(),
                localWins,
            ),
        )
    }

    // Null both when the field is absent and when the fetch failed; in either case an enabled
    // local debug mode is written to the server in the background.
    val serverDebugMode = serverProfile?.debug_mode
    if (serverDebugMode == null) {
        if (getDebugMode()) {
            scope.launch { saveDebugModeProfile(profileSyncClient, token) }
        }
    } else if (serverDebugMode != getDebugMode()) {
        setDebugMode(serverDebugMode)
        // Turning debug off also turns remote diagnostics off and revokes its authorization.
        if (!serverDebugMode) {
            setRemoteDiagnosticsEnabled(false)
            setRemoteDiagnosticsAuthorized(false)
        }
        // Stored remote_diagnostics_enabled is ANDed with debug mode, so it can only be true while
        // debug is on.
        prefs.edit()
            .putBoolean("debug_mode", serverDebugMode)
            .putBoolean(
                "remote_diagnostics_enabled",
                serverDebugMode && getRemoteDiagnosticsEnabled(),
            )
            .apply()
    }

    // Null values never clear an existing name or email; they only skip the update.
    if (resolvedName != null) setUserName(resolvedName)
    if (resolvedEmail != null) setUserEmail(resolvedEmail)
    val shouldPersistProfile =
        resolvedEmail != null || resolvedName != null || resolvedPhoto != null
    if (shouldPersistProfile) {
        prefs.edit().apply {
            if (resolvedEmail != null) putString("user_email", resolvedEmail)
            if (resolvedName != null) putString("user_name", resolvedName)
            // The photo is saved only with a normalized account key, so a cached avatar stays tied
            // to the account it came from.
            if (resolvedPhoto != null && avatarAccountEmail.isNotBlank()) {
                putString("user_photo", resolvedPhoto)
                putString("user_photo_account", AccountAvatarStore.normalizeAccountKey(avatarAccountEmail))
            }
            apply()
        }
        if (resolvedPhoto != null && avatarAccountEmail.isNotBlank()) {
            setUserPhoto(resolvedPhoto)
        }
    }
    // The avatar is cleared only when an Ok response confirms no server avatar and no auth or
    // Google picture exists; a failed fetch keeps the cached photo.
    if (profileResult is ProfileSyncClient.Result.Ok &&
        serverProfile?.avatar_url.isNullOrBlank() &&
        nativePhotoFallback == null
    ) {
        if (avatarAccountEmail.isNotBlank()) {
            setUserPhoto(null)
            AccountAvatarStore.write(prefs, avatarAccountEmail, null)
        }
    }
}
