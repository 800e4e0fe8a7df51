/*
 * The profile-photo calls' session handling: a request runs with the session token and, after an
 * auth error, once more with a refreshed one. A null result means there is no usable session, which
 * callers show as a prompt to sign in again.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.ProfilePictureClient

/** [withAuth] for the profile photo picker. */
internal suspend fun <T> withPhotoAuth(
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    request: suspend (String) -> ProfilePictureClient.Result<T>,
): ProfilePictureClient.Result<T>? = withAuth(authToken, refreshAuthToken, request)
