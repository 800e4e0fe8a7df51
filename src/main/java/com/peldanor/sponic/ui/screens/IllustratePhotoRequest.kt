package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.ProfilePictureClient

/** Request illustrating just that one. */
fun illustratePhotoRequest(
    client: ProfilePictureClient,
    photo: ProfilePictureClient.Photo
): suspend (String) -> ProfilePictureClient.Result<ProfilePictureClient.PhotosResponse> =
    { token -> client.illustrate(token, photo.id) }
