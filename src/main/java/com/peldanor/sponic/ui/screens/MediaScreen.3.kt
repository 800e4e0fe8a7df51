/*
 * Runs profile-photo changes as coroutines in the caller's scope, raising a shared busy or
 * uploading flag first and updating Compose state from the result. Each request goes through
 * withAuth with the current token and refresh callback. An Ok result replaces the list through
 * applyPhotos, an Error becomes text through profilePhotoErrorMessage, and null shows a sign-in
 * message. All text comes from copyStrings, with an English fallback. Uploads are checked against
 * the photo limit before pickPhotoUpload runs.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.ProfilePictureClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Helpers that run the photo set-as-invite, set-primary and delete requests,
// and the picker callback that starts an upload.
private fun setUseForInvite(
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  client: ProfilePictureClient,
  authToken: String,
  refreshAuthToken: suspend () -> String,
  photos: MutableState<List<ProfilePictureClient.Photo>>,
  copyStrings: Map<String, String>,
  errorText: MutableState<String?>,
  photo: ProfilePictureClient.Photo,
  checked: Boolean,
) {
  // The flag is set synchronously, before the coroutine starts, so the screen sees it before the
  // request is sent. It is cleared only at the end of the coroutine, after the result has been
  // applied.
  busy.value = true
  scope.launch {
    val res = withAuth(authToken, refreshAuthToken) { token ->
      client.setPhotoUseForInvite(token, photo.id, checked)
    }
    when (res) {
      is ProfilePictureClient.Result.Ok -> applyPhotos(photos, res.data.photosOrEmpty())
      is ProfilePictureClient.Result.Error -> errorText.value = profilePhotoErrorMessage(res) { k, f -> t(copyStrings, k, f) }
      // A null result from withAuth is the only case shown as lost sign-in, and the photo list is
      // left unchanged.
      null -> errorText.value = t(copyStrings, "mobile.profile.photo.sign_in_required", "Sign in again to change your photo.")
    }
    busy.value = false
  }
}

private fun setPrimary(
  scope: CoroutineScope,
  busy: MutableState<Boolean>,
  client: ProfilePictureClient,
  authToken: String,
  refreshAuthToken: suspend () -> String,
  photos: MutableState<List<ProfilePictureClient.Photo>>,
  copyStrings: Map<String, String>,
  errorText: MutableState<String?>,
  photo: ProfilePictureClient.Photo,
) {
  busy.value = true
  scope.launch {
    val res = withAuth(authToken, refreshAuthToken) { token -> client.setPhotoPrimary(token, photo.id) }
    when (res) {
      is ProfilePictureClient.Result.Ok -> applyPhotos(photos, res.data.photosOrEmpty())
      is ProfilePictureClient.Result.Error -> errorText.value = profilePhotoErrorMessage(res) { k, f -> t(copyStrings, k, f) }
      null -> errorText.value = t(copyStrings, "mobile.profile.photo.sign_in_required", "Sign in again to change your photo.")
    }
    busy.value = false
  }
}

private fun deletePhoto(
  scope: CoroutineScope,
  showDeleteConfirm: MutableState<Boolean>,
  deleteTarget: MutableState<ProfilePictureClient.Photo?>,
  busy: MutableState<Boolean>,
  client: ProfilePictureClient,
  authToken: String,
  refreshAuthToken: suspend () -> String,
  photos: MutableState<List<ProfilePictureClient.Photo>>,
  copyStrings: Map<String, String>,
  errorText: MutableState<String?>,
  photo: ProfilePictureClient.Photo,
) {
  // The confirm dialog and its target are cleared before the request starts, so the dialog closes
  // at once whether or not the delete succeeds.
  showDeleteConfirm.value = false
  deleteTarget.value = null
  busy.value = true
  scope.launch {
    val res = withAuth(authToken, refreshAuthToken) { token -> client.deletePhoto(token, photo.id) }
    when (res) {
      is ProfilePictureClient.Result.Ok -> applyPhotos(photos, res.data.photosOrEmpty())
      is ProfilePictureClient.Result.Error -> errorText.value = profilePhotoErrorMessage(res) { k, f -> t(copyStrings, k, f) }
      null -> errorText.value = t(copyStrings, "mobile.profile.photo.sign_in_required", "Sign in again to change your photo.")
    }
    busy.value = false
  }
}

private fun onPhotoPicked(
  maxPhotos: Int,
  scope: CoroutineScope,
  photos: MutableState<List<ProfilePictureClient.Photo>>,
  copyStrings: Map<String, String>,
  errorText: MutableState<String?>,
  uploading: MutableState<Boolean>,
  context: Context,
  client: ProfilePictureClient,
  authToken: String,
  refreshAuthToken: suspend () -> String,
  uri: Uri?,
) {
  // A null uri means the picker closed with nothing chosen, so nothing changes, not even
  // errorText.
  if (uri == null) return
  // For example, with maxPhotos 12 and 12 photos already held, the upload is refused and only the
  // limit message is set, while uploading is never raised.
  if (photos.value.size >= maxPhotos) {
    errorText.value = t(copyStrings, "mobile.profile.photos.limit", "You already have 12 photos. Remove one to add another.")
    return
  }
  uploading.value = true
  // The old error is cleared before the upload, so any message set during pickPhotoUpload is the
  // only one shown.
  errorText.value = null
  scope.launch {
    pickPhotoUpload(
      context,
      uri,
      uploading,
      copyStrings,
      errorText,
      client,
      authToken,
      refreshAuthToken,
      photos,
    )
  }
}
