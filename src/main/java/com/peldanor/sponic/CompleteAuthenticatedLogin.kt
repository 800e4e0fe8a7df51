/*
 * Finishes a Google sign-in in two awaited steps: the ID token is traded for a session, and then
 * the language chosen on the login screen is saved with explicitPick set to true. Both steps share
 * prefs and the appAuthToken state holder, so the save runs against whatever token state the
 * exchange left behind.
 */
package com.peldanor.sponic

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.ProfileSyncClient

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Completes a successful Google sign-in: Supabase session, then stores the login screen language
 * as an explicit pick.
 */
internal suspend fun completeAuthenticatedLogin(
    idToken: String,
    loginLanguage: Language,
    sessionClient: SupabaseSessionClient,
    activity: MainActivity,
    prefs: SharedPreferences,
    appAuthToken: MutableState<String>,
    userName: MutableState<String>,
    isStaff: MutableState<Boolean>,
    appLanguagePickedLocally: MutableState<Boolean>,
    appLanguageAccountGen: AtomicInteger,
    appLanguageSavesInFlight: AtomicInteger,
    appScope: CoroutineScope,
    appLanguageSaveMutex: Mutex,
    profileSyncClient: ProfileSyncClient,
) {
    // Runs first and must finish before the save below; if it throws, the exception leaves this
    // function and the login language is never persisted.
    exchangeGoogleTokenForSession(
        sessionClient = sessionClient,
        activity = activity,
        prefs = prefs,
        appAuthToken = appAuthToken,
        userName = userName,
        isStaff = isStaff,
        idToken = idToken,
    )
    // explicitPick = true records loginLanguage as the user's own choice; the account-generation
    // and in-flight counters, the mutex and appScope are passed straight through for
    // persistPreferredLanguage to use.
    persistPreferredLanguage(
        prefs = prefs,
        appLanguagePickedLocally = appLanguagePickedLocally,
        appLanguageAccountGen = appLanguageAccountGen,
        appLanguageSavesInFlight = appLanguageSavesInFlight,
        appScope = appScope,
        appAuthToken = appAuthToken,
        appLanguageSaveMutex = appLanguageSaveMutex,
        profileSyncClient = profileSyncClient,
        lang = loginLanguage,
        explicitPick = true,
    )
}
