package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.ProfilePictureClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Set a photo's "use for invites" flag. */
internal suspend fun setUseForInvitePhoto(
    token: String,
    client: ProfilePictureClient,
    photo: ProfilePictureClient.Photo,
    useForInvite: Boolean,
): ProfilePictureClient.Result<ProfilePictureClient.PhotosResponse> = client.setUseForInvite(token, photo.id, useForInvite)

/**
 * The profile photo grid's invite toggle: sends the new flag with the session's token (one retry
 * after a refresh) and publishes the returned gallery and avatar. photoBusy covers the request; a
 * failure leaves the list as it was and sets photoError.
 */
internal fun setUseForInvite(
    photoScope: CoroutineScope,
    photoBusy: MutableState<Boolean>,
    photoError: MutableState<String?>,
    profilePictureClient: ProfilePictureClient,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    onAvatarChanged: (String) -> Unit,
    profilePhotos: MutableState<List<ProfilePictureClient.Photo>>,
    displayedPhoto: MutableState<String>,
    copyStrings: Map<String, String>,
    photo: ProfilePictureClient.Photo,
    checked: Boolean,
) {
    if (photo.use_for_invite == checked) return
    photoBusy.value = true
    photoError.value = null
    photoScope.launch {
        val result = withPhotoAuth(authToken, refreshAuthToken) { token ->
            setUseForInvitePhoto(token, profilePictureClient, photo, checked)
        }
        when (result) {
            is ProfilePictureClient.Result.Ok -> applyPhotosResult(
                onAvatarChanged, profilePhotos, displayedPhoto, result.data.photosOrEmpty(), result.data.avatar_url,
            )
            is ProfilePictureClient.Result.Error ->
                photoError.value = profilePhotoErrorMessage(result) { k, f -> copyStrings.t(k, f) }
            null -> photoError.value =
                copyStrings.t("mobile.profile.photo.sign_in_required", "Sign in again to change your photo.")
        }
        photoBusy.value = false
    }
}
