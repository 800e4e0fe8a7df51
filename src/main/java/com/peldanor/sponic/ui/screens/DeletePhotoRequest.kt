package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.ProfilePictureClient

/** Request performing the delete. */
fun deletePhotoRequest(
    client: ProfilePictureClient,
    photo: ProfilePictureClient.Photo
): suspend (String) -> ProfilePictureClient.Result<ProfilePictureClient.PhotosResponse> =
    { token -> client.deletePhoto(token, photo.id) }
