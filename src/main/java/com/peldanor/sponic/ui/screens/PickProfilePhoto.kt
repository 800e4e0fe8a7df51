/*
 * Uploads a picked image as the profile picture and writes the outcome into the caller's Compose
 * state. The image bytes are read on the IO dispatcher, then uploaded through withPhotoAuth using
 * authToken or refreshAuthToken. Failures set photoError to copy text looked up by key, with an
 * English fallback. On success, the merged photo list and avatar URL go to applyPhotosResult.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.ProfilePictureClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// =====================================================================
// Photo picker. Reads the picked image's bytes, uploads them and
// updates the avatar.
// =====================================================================
internal suspend fun pickProfilePhoto(
    context: Context,
    uri: Uri,
    photoUploading: MutableState<Boolean>,
    copyStrings: Map<String, String>,
    photoError: MutableState<String?>,
    profilePictureClient: ProfilePictureClient,
    authToken: String?,
    refreshAuthToken: suspend () -> String,
    profilePhotos: MutableState<List<ProfilePictureClient.Photo>>,
    onAvatarChanged: (String) -> Unit,
    displayedPhoto: MutableState<String>,
) {
    // Reading on Dispatchers.IO keeps file access off the calling thread.
    val bytes = withContext(Dispatchers.IO) { loadDownscaledJpegForProfile(context, uri) }
    if (bytes == null) {
        photoUploading.value = false
        photoError.value =
            copyText(copyStrings, "mobile.profile.photo.load_failed", "Could not read that photo. Please try another.")
        return
    }
    val result = withPhotoAuth(authToken, refreshAuthToken) { token ->
        profilePictureClient.upload(token, bytes)
    }
    // Cleared before branching so the busy flag drops on success, error and sign-in failure alike.
    photoUploading.value = false
    when (result) {
        // A null result from withPhotoAuth is reported as needing to sign in again.
        null -> photoError.value =
            copyText(copyStrings, "mobile.profile.photo.sign_in_required", "Sign in again to change your photo.")
        is ProfilePictureClient.Result.Ok -> {
            val data = result.data
            val returned = data.photosOrEmpty()
            val merged = if (returned.isNotEmpty()) {
                returned
            } else {
                // No photo list returned: fold the freshly uploaded photo in ourselves.
                val added = listOfNotNull(data.photo)
                if (added.isEmpty()) {
                    profilePhotos.value
                } else {
                    (profilePhotos.value + added).distinctBy { it.id }
                }
            }
            applyPhotosResult(onAvatarChanged, profilePhotos, displayedPhoto, merged, data.avatar_url)
        }
        is ProfilePictureClient.Result.Error -> {
            photoError.value = profilePhotoErrorMessage(result) { k, f -> copyText(copyStrings, k, fallback = f) }
        }
    }
}

/**
 * Publishes a photo call's outcome to the profile: the list (in position order), then the avatar.
 * The avatar is the server's avatar_url, else the primary photo's url; with neither the shown
 * avatar stays as it is.
 */
internal fun applyPhotosResult(
    onAvatarChanged: (String) -> Unit,
    profilePhotos: MutableState<List<ProfilePictureClient.Photo>>,
    displayedPhoto: MutableState<String>,
    photos: List<ProfilePictureClient.Photo>,
    avatarUrl: String?,
) {
    profilePhotos.applyPhotos(photos)
    val avatar = avatarUrl?.takeIf { it.isNotBlank() } ?: photos.firstOrNull { it.is_primary }?.url ?: return
    if (avatar != displayedPhoto.value) {
        displayedPhoto.value = avatar
        onAvatarChanged(avatar)
    }
}
