/*
 * Reads a picked image's bytes through the content resolver on the IO dispatcher, then uploads
 * them through withAuth, which is also given a token-refresh callback, and writes the outcome into
 * shared Compose state: the uploading flag, the photo list or the error text.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.ProfilePictureClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Read the picked image URI's bytes off the main thread, then upload and apply the result.
 */
internal suspend fun pickPhotoUpload(
    context: Context,
    uri: Uri,
    uploading: MutableState<Boolean>,
    copyStrings: Map<String, String>,
    errorText: MutableState<String?>,
    client: ProfilePictureClient,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    photos: MutableState<List<ProfilePictureClient.Photo>>,
) {
    val bytes = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
    // A null stream leaves bytes null, so the upload is skipped and the user is asked to pick
    // another photo.
    if (bytes == null) {
        uploading.value = false
        errorText.value = copyStrings.t("mobile.profile.photo.load_failed", "Could not read that photo. Please try another.")
        return
    }
    val result = withAuth(authToken, refreshAuthToken) { token -> client.upload(token, bytes) }
    // Cleared before branching so the spinner stops on success, error and null alike.
    uploading.value = false
    when (result) {
        is ProfilePictureClient.Result.Ok -> { val r = result.data
            // Fall back to merging the single returned photo into the current list when no full list comes back.
            val updated = r.photosOrEmpty().ifEmpty { listOfNotNull(r.photo).let { added -> if (added.isEmpty()) photos.value else (photos.value + added).distinctBy { it.id } } }
            // Example: current [a, b], no list returned, photo c gives [a, b, c]; a returned photo
            // with a's id keeps the existing a.
            photos.applyPhotos(updated)
        }
        is ProfilePictureClient.Result.Error -> errorText.value = profilePhotoErrorMessage(result) { key, fb -> copyStrings.t(key, fb) }
        // withAuth produced no result, which is treated as needing to sign in again.
        null -> errorText.value = copyStrings.t("mobile.profile.photo.sign_in_required", "Sign in again to change your photo.")
    }
}
