package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.ProfilePictureClient

/** Request sending the downscaled picture. */
fun uploadPhotoRequest(
    client: ProfilePictureClient,
    bytes: ByteArray
): suspend (String) -> ProfilePictureClient.Result<ProfilePictureClient.Response> =
    { token -> client.upload(token, bytes) }
