/*
 * The photo calls of the media screen in kotlin.Result form. Each runs through withAuth, so an
 * auth error is retried once with a refreshed token, and a failed call becomes a
 * ProfilePictureClient.PictureException carrying the error code ("HTTP_401" for a rejected
 * session) and the server's message. A missing session fails the same way as a 401.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.net.Uri
import com.peldanor.sponic.network.ProfilePictureClient
import com.peldanor.sponic.network.ProfilePictureClient.Photo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun ProfilePictureClient.Result.Error.toPictureException(): ProfilePictureClient.PictureException =
    ProfilePictureClient.PictureException(
        statusCode,
        if (statusCode == 401) "HTTP_401" else errorCode,
        message,
    )

private fun noSession(): ProfilePictureClient.PictureException =
    ProfilePictureClient.PictureException(401, "HTTP_401", null)

/** The outcome of [withAuth] as a Result of [transform] applied to the data. */
private fun <T, R> ProfilePictureClient.Result<T>?.toResult(transform: (T) -> R): Result<R> = when (this) {
    is ProfilePictureClient.Result.Ok -> Result.success(transform(data))
    is ProfilePictureClient.Result.Error -> Result.failure(toPictureException())
    null -> Result.failure(noSession())
}

/**
 * Reads the picked picture as a profile-sized JPEG and uploads it; returns the stored photo.
 * Throws PictureException when the server refuses it, and an IllegalArgumentException when the
 * picture cannot be read.
 */
internal suspend fun ProfilePictureClient.uploadFromUri(context: Context, authToken: String?, uri: Uri): Photo {
    val bytes = withContext(Dispatchers.IO, downscaledJpegBytes(context, uri))
        ?: throw IllegalArgumentException("Could not read that photo. Please try another.")
    val token = authToken?.takeIf { it.isNotBlank() } ?: throw noSession()
    return when (val r = uploadPhotoRequest(this, bytes)(token)) {
        is ProfilePictureClient.Result.Ok -> r.data.photo
            ?: r.data.photos?.lastOrNull()
            ?: throw ProfilePictureClient.PictureException(-1, "decode_error", "empty_response")
        is ProfilePictureClient.Result.Error -> throw r.toPictureException()
    }
}

/** The gallery, as the server lists it. */
internal suspend fun profilePictureListWithOptionalRefresh(
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    client: ProfilePictureClient,
): Result<List<Photo>> =
    withAuth(authToken, refreshAuthToken) { token -> reloadPhotos(token, client) }.toResult { it.photosOrEmpty() }

/**
 * Sets one photo's invite flag; the result is that photo as the server now has it. A reply that
 * does not list the photo counts as a failed call.
 */
internal suspend fun profilePictureSetUseForInviteWithOptionalRefresh(
    authToken: String?,
    photoId: String,
    useForInvite: Boolean,
    refreshAuthToken: suspend () -> String?,
    client: ProfilePictureClient,
): Result<Photo> =
    withAuth(authToken, refreshAuthToken) { token -> client.setUseForInvite(token, photoId, useForInvite) }
        .toResult { response -> response.photosOrEmpty().firstOrNull { it.id == photoId } }
        .mapCatching { it ?: throw ProfilePictureClient.PictureException(-1, "decode_error", null) }

/** Makes [photoId] the profile picture; the result is the gallery the server returned. */
internal suspend fun profilePicturePromoteWithOptionalRefresh(
    authToken: String?,
    photoId: String,
    refreshAuthToken: suspend () -> String?,
    client: ProfilePictureClient,
): Result<List<Photo>> =
    withAuth(authToken, refreshAuthToken) { token -> client.setPrimary(token, photoId) }.toResult { it.photosOrEmpty() }

/** Deletes [photoId]; the result is the gallery the server returned. */
internal suspend fun profilePictureDeleteWithOptionalRefresh(
    authToken: String?,
    photoId: String,
    refreshAuthToken: suspend () -> String?,
    client: ProfilePictureClient,
): Result<List<Photo>> =
    withAuth(authToken, refreshAuthToken) { token -> client.deletePhoto(token, photoId) }.toResult { it.photosOrEmpty() }
