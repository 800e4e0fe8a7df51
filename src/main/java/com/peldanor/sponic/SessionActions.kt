/*
 * The session core that the many wrappers in this package call into. refreshAppAuthToken hands
 * back a usable Supabase access token: the held one while it is still valid, otherwise one from
 * `/auth/v1/token?grant_type=refresh_token` through SupabaseSessionRefreshCoordinator, or from the
 * Google ID token exchange when no refresh token is stored. A refused refresh ends the session and
 * shows Login with the expired-session notice; a network failure keeps the session and returns
 * null. persistSupabaseSession and exchangeGoogleTokenForSession store a new session in the secure
 * prefs and in the shared Compose state. signOut deactivates the push token, clears the caches and
 * the stored session, and shows Login.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.auth.GoogleIdTokenFreshness
import com.peldanor.sponic.auth.SupabaseSessionClient
import com.peldanor.sponic.auth.SupabaseSessionRefreshCoordinator
import com.peldanor.sponic.auth.jwtStringClaim
import com.peldanor.sponic.contacts.ContactsMatchSession
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.model.ProfileKeys
import com.peldanor.sponic.network.HostMvpProfileClient
import com.peldanor.sponic.network.InvitationImpressionsClient
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.network.SpotkaIdeasStateCache
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.network.SpotkaInvitationsStateCache
import com.peldanor.sponic.network.SubtitleClient
import com.peldanor.sponic.push.CalendarJoinedBus
import com.peldanor.sponic.ui.screens.ServerFirstNameCheck
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** A held access token that expires within this margin is refreshed rather than reused. */
private const val ACCESS_TOKEN_EXPIRY_MARGIN_MS = 60_000L

/**
 * Returns an access token for the signed-in session, or null when none could be obtained.
 *
 * Without [force] the held token is returned while the stored expiry is more than a minute away.
 * Otherwise a stored Supabase refresh token is spent through [SupabaseSessionRefreshCoordinator]
 * (single-flight, rotation-safe); when no refresh token is stored, a still-usable Google ID token
 * is exchanged for a session instead. A refusal from the server (4xx), or no way to refresh at
 * all, ends the session: the session keys and the per-account state are cleared, and [screen]
 * shows Login with [sessionExpiredNotice] set. A network or server failure keeps everything and
 * returns null, so the caller can retry later.
 */
internal suspend fun refreshAppAuthToken(
    prefs: SharedPreferences,
    activity: MainActivity,
    appAuthToken: MutableState<String>,
    googleIdToken: MutableState<String>,
    userName: MutableState<String>,
    isStaff: MutableState<Boolean>,
    sessionClient: SupabaseSessionClient,
    freshSignInRequested: MutableState<Boolean>,
    appLanguageAccountGen: AtomicInteger,
    appLanguageSavesInFlight: AtomicInteger,
    client: SubtitleClient,
    activeInterviewLanguageSaveSeq: MutableState<Int?>,
    interviewLanguageSaving: MutableState<Boolean>,
    interviewLanguagePending: MutableState<Language?>,
    interviewLanguageConfirmed: MutableState<Language?>,
    interviewLanguageSeq: MutableState<Int>,
    appLanguagePickedLocally: MutableState<Boolean>,
    userEmail: MutableState<String>,
    userPhoto: MutableState<String>,
    serverFirstNameCheck: MutableState<ServerFirstNameCheck>,
    ideasAcquisitionDone: MutableState<Boolean>,
    pendingIdeasInterestsSearch: MutableState<Boolean>,
    profileStrengthPct: MutableState<Int?>,
    activitiesReadiness: MutableState<HostMvpProfileClient.ActivitiesBlock?>,
    homeEvents: MutableState<List<HostMvpProfileClient.HomeEvent>>,
    homeEventsForByOthersSeed: MutableState<List<SpotkaInvitationsClient.Match>?>,
    onboardingPayoffHandOverJob: MutableState<Job?>,
    onboardingPayoffHandOverStarted: MutableState<Boolean>,
    onboardingPayoff: MutableState<HostMvpProfileClient.OnboardingPayoff?>,
    profileAcquisition: MutableState<ProfileAcquisitionClient.GetResponse?>,
    acquisitionSavingSurface: MutableState<String?>,
    acquisitionCompletedSurfaces: MutableState<Set<String>>,
    showActivitiesChip: MutableState<Boolean>,
    abandonedInterviewLanguageSaveSeqs: MutableSet<Int>,
    sessionExpiredNotice: MutableState<Boolean>,
    screen: MutableState<Screen>,
    force: Boolean,
): String? {
    val held = appAuthToken.value
    val expiresAt = prefs.getLong(ProfileKeys.SUPABASE_EXPIRES_AT_MILLIS, 0L)
    if (!force && held.isNotBlank() && expiresAt - ACCESS_TOKEN_EXPIRY_MARGIN_MS > System.currentTimeMillis()) {
        return held
    }
    val storedRefresh = prefs.getString(ProfileKeys.SUPABASE_REFRESH_TOKEN, null)
    if (!storedRefresh.isNullOrBlank()) {
        // The coordinator has already saved the rotated tokens (or handed back the session that
        // another path stored meanwhile); only the shared state is updated here.
        when (val result = SupabaseSessionRefreshCoordinator.refresh(activity, storedRefresh)) {
            is SupabaseSessionClient.Result.Ok -> {
                val session = result.session
                appAuthToken.value = session.accessToken
                session.userEmail?.takeIf { it.isNotBlank() }?.let { userEmail.value = it }
                client.setIdToken(session.accessToken)
                return session.accessToken
            }
            is SupabaseSessionClient.Result.Error ->
                if (!isSessionRefused(result.statusCode)) return null
        }
    } else {
        val googleToken = googleIdToken.value
        if (GoogleIdTokenFreshness.isUsable(googleToken, System.currentTimeMillis())) {
            when (val result = exchangeGoogleTokenForSession(
                sessionClient, activity, prefs, appAuthToken, userName, isStaff, googleToken,
            )) {
                is SupabaseSessionClient.Result.Ok -> {
                    client.setIdToken(result.session.accessToken)
                    return result.session.accessToken
                }
                is SupabaseSessionClient.Result.Error ->
                    if (!isSessionRefused(result.statusCode)) return null
            }
        }
    }

    // The session cannot be renewed: forget it and everything that belonged to the account.
    prefs.edit().apply { ProfileKeys.AUTH_KEYS.forEach { remove(it) } }.commit()
    appAuthToken.value = ""
    googleIdToken.value = ""
    userName.value = ""
    userEmail.value = ""
    userPhoto.value = ""
    isStaff.value = false
    // A new account generation drops app-language saves still queued for this account, and the
    // interview-language save in flight is marked abandoned so its result is ignored.
    appLanguageAccountGen.incrementAndGet()
    appLanguagePickedLocally.value = false
    activeInterviewLanguageSaveSeq.value?.let(abandonedInterviewLanguageSaveSeqs::add)
    activeInterviewLanguageSaveSeq.value = null
    interviewLanguageSaving.value = false
    interviewLanguagePending.value = null
    interviewLanguageConfirmed.value = null
    ideasAcquisitionDone.value = false
    pendingIdeasInterestsSearch.value = false
    profileStrengthPct.value = null
    activitiesReadiness.value = null
    homeEvents.value = emptyList()
    homeEventsForByOthersSeed.value = null
    onboardingPayoffHandOverJob.value?.cancel()
    onboardingPayoffHandOverJob.value = null
    onboardingPayoffHandOverStarted.value = false
    onboardingPayoff.value = null
    profileAcquisition.value = null
    acquisitionSavingSurface.value = null
    acquisitionCompletedSurfaces.value = emptySet()
    showActivitiesChip.value = false
    freshSignInRequested.value = true
    sessionExpiredNotice.value = true
    screen.value = Screen.Login
    return null
}

/**
 * True when the auth server refused the session itself (4xx, e.g. an expired or spent refresh
 * token), as opposed to a network failure (-1) or a server error that a later try may get past.
 */
private fun isSessionRefused(statusCode: Int): Boolean = statusCode in 400..499

/**
 * Saves [session] as the signed-in session: tokens and expiry through the coordinator's rotation
 * store (stamped with the backend scope), the account's subject and email beside them, and the
 * access token in [appAuthToken]. A different account than the stored one drops the stored name
 * and staff flag. [userName] keeps a non-blank name; otherwise the session email stands in, since
 * a saved user name is what marks the install as signed in at the next start.
 */
internal fun persistSupabaseSession(
    activity: MainActivity,
    prefs: SharedPreferences,
    appAuthToken: MutableState<String>,
    userName: MutableState<String>,
    isStaff: MutableState<Boolean>,
    session: SupabaseSessionClient.Session,
) {
    SupabaseSessionRefreshCoordinator.persistRotatedSession(activity, session)
    val subject = jwtStringClaim(session.accessToken, "sub")
    val storedSubject = prefs.getString(ProfileKeys.SUPABASE_USER_SUBJECT, null)
    val accountChanged = storedSubject != null && subject != null && storedSubject != subject
    val email = session.userEmail?.takeIf { it.isNotBlank() }
    val name = userName.value.takeIf { it.isNotBlank() && !accountChanged }
        ?: email
        ?: userName.value
    prefs.edit().apply {
        if (subject != null) putString(ProfileKeys.SUPABASE_USER_SUBJECT, subject)
        if (email != null) putString(ProfileKeys.USER_EMAIL, email)
        if (accountChanged) remove(ProfileKeys.IS_STAFF)
        putString(ProfileKeys.USER_NAME, name)
    }.commit()
    if (accountChanged) isStaff.value = false
    userName.value = name
    appAuthToken.value = session.accessToken
}

/**
 * Trades a Google ID token for a Supabase session (`mobile-signup` exchange, then verify) and, on
 * success, keeps the Google token and stores the session like [persistSupabaseSession]. The
 * client's result is returned so callers can tell a refusal from a network failure.
 */
internal suspend fun exchangeGoogleTokenForSession(
    sessionClient: SupabaseSessionClient,
    activity: MainActivity,
    prefs: SharedPreferences,
    appAuthToken: MutableState<String>,
    userName: MutableState<String>,
    isStaff: MutableState<Boolean>,
    idToken: String,
    nonce: String? = null,
): SupabaseSessionClient.Result {
    val result = sessionClient.exchangeGoogleIdToken(idToken, nonce)
    if (result is SupabaseSessionClient.Result.Ok) {
        prefs.edit().putString(ProfileKeys.GOOGLE_ID_TOKEN, idToken).commit()
        persistSupabaseSession(activity, prefs, appAuthToken, userName, isStaff, result.session)
    }
    return result
}

/**
 * Signs the user out on this device. The push token is deactivated in [appScope] with the token
 * held before the session is dropped (only where [hasFirebaseApp]: a build without a Firebase
 * configuration has no FCM token, and asking for one throws); the contacts-match, calendar-joins,
 * invitations, ideas and impressions caches are reset; the session and profile keys are removed
 * from [prefs]; the shared account state is emptied and [screen] shows Login (without the
 * expired-session notice).
 */
internal fun signOut(
    prefs: SharedPreferences,
    appScope: CoroutineScope,
    deviceInstanceId: String,
    appAuthToken: MutableState<String>,
    googleIdToken: MutableState<String>,
    userName: MutableState<String>,
    userEmail: MutableState<String>,
    userPhoto: MutableState<String>,
    isStaff: MutableState<Boolean>,
    sessionExpiredNotice: MutableState<Boolean>,
    screen: MutableState<Screen>,
    hasFirebaseApp: Boolean,
) {
    val authForDisable = appAuthToken.value
    if (authForDisable.isNotBlank() && hasFirebaseApp) {
        appScope.launch { deactivatedCheck(authForDisable, deviceInstanceId) }
    }
    ContactsMatchSession.resetForSignOut()
    CalendarJoinedBus.clear()
    SpotkaInvitationsStateCache.clearAll(prefs)
    SpotkaIdeasStateCache.clearAll(prefs)
    InvitationImpressionsClient.resetForAccountChange()
    prefs.edit().apply {
        ProfileKeys.AUTH_KEYS.forEach { remove(it) }
        ProfileKeys.PROFILE_KEYS.forEach { remove(it) }
    }.commit()
    appAuthToken.value = ""
    googleIdToken.value = ""
    userName.value = ""
    userEmail.value = ""
    userPhoto.value = ""
    isStaff.value = false
    sessionExpiredNotice.value = false
    screen.value = Screen.Login
}
