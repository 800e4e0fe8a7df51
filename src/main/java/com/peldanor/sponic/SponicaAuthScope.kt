/*
 * Keeps the persisted auth session tied to a single backend. enforce reads the stamp, decides
 * whether to wipe the auth and profile keys, and then always writes the current stamp. stampInto
 * lets a caller batch the stamp with its own auth writes in one commit.
 */
package com.peldanor.sponic

import android.content.SharedPreferences

import com.peldanor.sponic.model.ProfileKeys

/**
 * Backend-scope guard for the persisted auth session.
 *
 * Auth-scoped preference writes are stamped with the backend key under
 * "auth_backend"; [enforce] compares that stamp with the resolved environment
 * and clears the persisted session and profile when they do not match.
 */
internal object SponicaAuthScope {

    /**
     * Enforce the backend scope for [prefs] under [environment]. Returns true
     * if persisted auth/profile state was cleared.
     */
    fun enforce(
        prefs: SharedPreferences,
        environment: SponicaEnvironment,
        canSwitch: Boolean = SponicaBackendEnvironment.switchingAllowed
    ): Boolean {
        val stamped = prefs.getString("auth_backend", null)
        // A matching stamp returns early without writing anything.
        if (stamped == environment.key) return false

        // Outcomes: unstamped with no token keeps the state and returns false; unstamped with a
        // token keeps it unless canSwitch is true; a stamp for another backend, e.g. "staging"
        // under production, always clears.
        val clear = if (stamped == null) {
            // No stamp yet: keep the session and just stamp, unless a session
            // exists and this build can switch backends.
            val hasSession = !prefs.getString("supabase_access_token", null).isNullOrBlank()
            hasSession && canSwitch
        } else {
            // Stamped for a different backend: always clear and re-stamp below.
            true
        }
        if (clear) clear(prefs)
        // The stamp is written even when nothing was cleared, so the next call returns early at
        // the stamp check.
        stamp(prefs, environment)
        return clear
    }

    private fun clear(prefs: SharedPreferences) {
        val editor = prefs.edit()
        // Both key groups are removed through one editor, so a single apply writes all the
        // removals together.
        ProfileKeys.AUTH_KEYS.forEach(editor::remove)
        ProfileKeys.PROFILE_KEYS.forEach(editor::remove)
        editor.apply()
    }

    /** Stamp the current backend scope onto auth-written preferences. */
    fun stamp(prefs: SharedPreferences, environment: SponicaEnvironment) {
        stampInto(prefs.edit(), environment).apply()
    }

    /**
     * Stamp [environment] onto an editor the caller commits itself.
     */
    fun stampInto(
        editor: SharedPreferences.Editor,
        environment: SponicaEnvironment
    ): SharedPreferences.Editor =
        editor.putString("auth_backend", environment.key)
}
