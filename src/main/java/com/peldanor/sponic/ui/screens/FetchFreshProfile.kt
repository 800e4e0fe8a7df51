package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.ProfileSyncClient

// Fetches the current profile with the given token.
internal suspend fun fetchFreshProfile(
    token: String,
    client: ProfileSyncClient,
): ProfileSyncClient.Result<ProfileSyncClient.ProfileGetResponse> = client.getProfile(token)
