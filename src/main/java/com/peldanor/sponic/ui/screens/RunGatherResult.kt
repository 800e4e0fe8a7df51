package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.ProfileSyncClient

// Sends a gather request with the given token.
internal suspend fun runGatherResult(
    token: String,
    client: ProfileSyncClient,
    request: ProfileSyncClient.GatherRequest,
): ProfileSyncClient.Result<ProfileSyncClient.GatherResponse> = client.gather(token, request)
