/*
 * Finishes a Google sign-in by choosing the language the session should use and then passing the
 * sign-in details and every shared state holder on to completeGoogleLogin. The state holders,
 * preferences, mutex, counters and clients are stored only as references at construction. Each
 * call works out the language from the token's claims, falling back to the language currently
 * held, and returns whatever EmailAuthResult the completion produces. The held language state is
 * not changed here; the choice travels as a separate final argument.
 */
package com.peldanor.sponic

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.GoogleIdTokenPayload
import com.peldanor.sponic.network.ProfileReflectionSegmentWire
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.network.SubtitleClient
import com.peldanor.sponic.ui.screens.EmailAuthResult

import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Post-login completion block: picks the language to fall back to and then
 * hands the Google sign-in result, together with the captured state, to
 * [completeGoogleLogin].
 */
internal class GoogleLoginCompletion(
    private val language: MutableState<Language>,
    private val sessionClient: SupabaseSessionClient,
    private val copyStrings: MutableState<Map<String, String>>,
    private val loginHistoryPrefs: SharedPreferences,
    private val prefs: SharedPreferences,
    private val client: SubtitleClient,
    private val appScope: CoroutineScope,
    private val hasAuthenticatedBefore: MutableState<Boolean>,
    private val interviewLanguage: MutableState<Language>,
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
    // The six sign-in values are passed through unchanged. Only claims is read here, and it may
    // be null.
    suspend operator fun invoke(
        name: String,
        email: String,
        photo: String,
        claims: GoogleIdTokenPayload?,
        idToken: String,
        nonce: String?,
    ): EmailAuthResult {
        // Use the language part of the token's locale (before any "-" or "_")
        // when it matches a supported UI language; otherwise keep the current one.
        val googleLocale = claims?.locale
            ?.substringBefore("-")
            ?.substringBefore("_")
            ?.lowercase()
        // If two entries share a code, firstOrNull picks the first in UI_LOCALES order. For
        // example, a locale of "pt-BR" or "pt_BR" trims to "pt" and selects the entry whose code
        // is "pt", if one exists.
        val fromGoogle = Language.UI_LOCALES.firstOrNull { it.code == googleLocale }
        // With a null claims, a null locale, or an unsupported code such as "xx-YY", no entry
        // matches and the current language.value is kept.
        val chosenLanguage: Language = fromGoogle ?: language.value

        // The language holder and chosenLanguage both go through, in that order. This lets the
        // completion compare or store the chosen value against the held state. Positional order
        // must match completeGoogleLogin exactly, because same-typed holders would swap silently.
        return completeGoogleLogin(
            sessionClient,
            copyStrings,
            loginHistoryPrefs,
            prefs,
            client,
            appScope,
            hasAuthenticatedBefore,
            language,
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
            name,
            email,
            photo,
            claims,
            idToken,
            chosenLanguage,
            nonce,
        )
    }
}
