package com.peldanor.sponic

import com.peldanor.sponic.network.ProfileSyncClient

/**
 * Fetches the server profile and hands back the client `Result` unchanged.
 */
internal suspend fun fetchServerProfile(profileSyncClient: ProfileSyncClient, token: String) =
    profileSyncClient.getProfile(token)
