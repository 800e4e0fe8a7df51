package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.ProfilePictureClient

/** Mark one photo as the primary photo. */
internal suspend fun setPrimaryPhoto(
    token: String,
    client: ProfilePictureClient,
    photo: ProfilePictureClient.Photo,
): ProfilePictureClient.Result<ProfilePictureClient.PhotosResponse> = client.setPrimary(token, photo.id)
