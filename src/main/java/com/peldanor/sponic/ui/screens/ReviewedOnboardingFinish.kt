/*
 * Finishes onboarding: it saves the edited profile header when needed, then marks onboarding
 * complete and clears the prefixed draft state, and finally calls onFinish. The busy and error
 * states it sets are shared with the UI.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.ProfileSyncClient

private suspend fun reviewedOnboardingFinish(
    preferences: SharedPreferences,
    prefix: String,
    onFinish: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<Boolean>,
    headerTouched: MutableState<Boolean>,
    bio: MutableState<String>,
    jobTitle: MutableState<String>,
    profileSyncClient: ProfileSyncClient,
    authToken: String,
    refreshAuthToken: suspend () -> String,
    uid: String,
    serverProfile: MutableState<ProfileSyncClient.ServerProfile?>,
) {
    // The finally block resets busy on every path, including early returns and thrown exceptions.
    busy.value = true
    error.value = false
    try {
        // If the header was never edited, the save is skipped and counts as a success.
        val saved = if (!headerTouched.value) {
            true
        } else {
            save(
                profileSyncClient,
                authToken,
                refreshAuthToken,
                prefix,
                preferences,
                uid,
                mapOf(
                    "bio" to bio.value.trim(),
                    "job_title" to jobTitle.value.trim(),
                ),
            )
        }
        // After a failed save, nothing is marked complete and onFinish is not called.
        if (!saved) {
            error.value = true
            return
        }
        // When sameOwner reports false, this returns quietly without setting error or calling
        // onFinish.
        if (!sameOwner(prefix, preferences, uid)) {
            return
        }
        // apply() writes asynchronously; a null server profile stores empty first name and
        // location.
        preferences.edit()
            .putBoolean("${prefix}completed", true)
            .remove("${prefix}draft")
            .remove("${prefix}link_read")
            .remove("${prefix}step")
            .remove("${prefix}step_name")
            .remove("${prefix}chat")
            .remove("${prefix}finish")
            .putString("profile_first_name", serverProfile.value?.first_name.orEmpty())
            .putString("profile_location_base", serverProfile.value?.location_base.orEmpty())
            .apply()
        onFinish()
    } finally {
        busy.value = false
    }
}
