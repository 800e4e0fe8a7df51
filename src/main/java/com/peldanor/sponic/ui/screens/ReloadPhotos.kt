package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.ProfilePictureClient

/** Re-list the user's photos. */
internal suspend fun reloadPhotos(
    token: String,
    client: ProfilePictureClient,
): ProfilePictureClient.Result<ProfilePictureClient.PhotosResponse> = client.listPhotos(token)
