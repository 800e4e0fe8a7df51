/*
 * Turns a failed profile-photo call into the sentence the member sees. The status code and the
 * server's error code pick a known message; anything else shows the server's own message, or a
 * generic retry line when there is none. Copy keys go through the caller's lookup.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.ProfilePictureClient

/** The message for [error]; [t] resolves (copy key, English fallback). */
internal fun profilePhotoErrorMessage(
    error: ProfilePictureClient.Result.Error,
    t: (String, String) -> String,
): String = when {
    error.statusCode == 413 || error.errorCode == "too_large" || error.errorCode == "file_too_large" ->
        t("mobile.profile.photo.too_large", "That photo is too large. Please pick a smaller one.")
    error.statusCode == 401 || error.errorCode == "invalid_token" || error.errorCode == "invalid_google_token" ->
        t("mobile.profile.photo.sign_in", "Please sign in again to update your photo.")
    error.statusCode == -1 ->
        t("mobile.profile.photo.network", "Could not reach the server. Check your connection and try again.")
    !error.message.isNullOrBlank() -> error.message
    else -> t("mobile.profile.photo.upload_failed", "Could not upload that photo. Please try again.")
}
