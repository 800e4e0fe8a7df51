/*
 * Forwards a Google ID token and nonce, with shared prefs and auth state, to
 * exchangeGoogleTokenForSession and adds nothing of its own.
 */
package com.peldanor.sponic

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.auth.SupabaseSessionClient

suspend fun googleSessionExchange(
    idToken: String,
    nonce: String,
    sessionClient: SupabaseSessionClient,
    activity: MainActivity,
    prefs: SharedPreferences,
    appAuthToken: MutableState<String>,
    userName: MutableState<String>,
    isStaff: MutableState<Boolean>
) {
    // Named arguments let idToken and nonce come first here and last in the call without swapping
    // values. Whatever the callee returns is discarded, since this function returns Unit.
    exchangeGoogleTokenForSession(
        sessionClient = sessionClient,
        activity = activity,
        prefs = prefs,
        appAuthToken = appAuthToken,
        userName = userName,
        isStaff = isStaff,
        idToken = idToken,
        nonce = nonce
    )
}

/*
 * Hands a Google ID token, together with the session client and the auth-token, name and staff
 * state holders, on to exchangeGoogleTokenForSession and returns nothing of its own.
 */
/** Exchanges a non-blank Google ID token for a session, using the default for the remaining argument. */
suspend fun googleSessionExchange(
    nonBlankToken: String,
    sessionClient: SupabaseSessionClient,
    activity: MainActivity,
    prefs: SharedPreferences,
    appAuthToken: MutableState<String>,
    userName: MutableState<String>,
    isStaff: MutableState<Boolean>,
) {
    // Arguments are positional, so the token goes last here, although it comes first in this
    // wrapper's own parameters.
    exchangeGoogleTokenForSession(
        sessionClient,
        activity,
        prefs,
        appAuthToken,
        userName,
        isStaff,
        nonBlankToken,
    )
}
