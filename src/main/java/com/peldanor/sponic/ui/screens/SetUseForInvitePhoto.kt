package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.ProfilePictureClient

/** Set a photo's "use for invites" flag. */
internal suspend fun setUseForInvitePhoto(
    token: String,
    client: ProfilePictureClient,
    photo: ProfilePictureClient.Photo,
    useForInvite: Boolean,
): ProfilePictureClient.Result<ProfilePictureClient.PhotosResponse> = client.setUseForInvite(token, photo.id, useForInvite)
