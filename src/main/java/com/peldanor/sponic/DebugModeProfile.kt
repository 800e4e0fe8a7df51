/*
 * Turns on debug mode by saving a single-field profile update under the caller's token.
 */
package com.peldanor.sponic

import com.peldanor.sponic.network.ProfileSyncClient

/**
 * Saves `debug_mode = true` into the user's profile.
 */
internal suspend fun saveDebugModeProfile(profileSyncClient: ProfileSyncClient, token: String) {
    profileSyncClient.saveProfile(token, mapOf("debug_mode" to true))
}
