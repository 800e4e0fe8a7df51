/*
 * Manages the photo list state for a profile media screen. Private extension properties give each
 * MutableState holder a name for its role. withAuth runs a client request and refreshes the token
 * at most once after an auth failure. reload starts a list fetch and applies the result only if no
 * newer reload has begun since. Failures and missing tokens become user-facing messages, looked up
 * through copyOrFallback with built-in English fallbacks.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.ProfilePictureClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Callers pass the fallback before the optional args, and copyText receives them in the order key,
 * args, fallback.
 */
private fun copyOrFallback(
    copyStrings: Map<String, String>,
    key: String,
    fallback: String,
    args: Map<String, String> = emptyMap(),
): String = copyText(copyStrings, key, args, fallback)

/**
 * These accessors only forward to value, so every write still notifies Compose observers the same
 * way a direct value write does.
 */
private var MutableState<List<ProfilePictureClient.Photo>>.photos: List<ProfilePictureClient.Photo>
    get() = value
    set(list) { value = list }
private var MutableState<Boolean>.loading: Boolean
    get() = value
    set(value) { this.value = value }
private var MutableState<Boolean>.uploading: Boolean
    get() = value
    set(value) { this.value = value }
private var MutableState<Boolean>.busy: Boolean
    get() = value
    set(value) { this.value = value }
private var MutableState<String?>.errorText: String?
    get() = value
    set(text) { value = text }
private var MutableState<Boolean>.showDeleteConfirm: Boolean
    get() = value
    set(value) { this.value = value }
private var MutableState<Int>.reloadGeneration: Int
    get() = value
    set(value) { this.value = value }
private var MutableState<ProfilePictureClient.Photo?>.deleteTarget: ProfilePictureClient.Photo?
    get() = value
    set(photo) { value = photo }

/** True for an HTTP 401 or a server error code that marks the token as invalid. */
private fun isAuthError(code: String?, status: Int): Boolean =
    status == 401 || code == "invalid_google_token" || code == "invalid_token"

/**
 * Single authenticated retry: if [request] fails with an auth error and the token can be
 * refreshed, retry once. Returns the final result, or null when no usable token exists
 * (the caller treats that as a prompt-to-sign-in rather than a failure).
 */
private suspend fun <T> withAuth(
    token: String?,
    refreshAuthToken: suspend () -> String?,
    request: suspend (String) -> ProfilePictureClient.Result<T>,
): ProfilePictureClient.Result<T>? {
    if (token.isNullOrBlank()) return null
    val first = request(token)
    // The retry result is returned unchecked, even if it fails again, so one call makes at most
    // two requests.
    if (first is ProfilePictureClient.Result.Error && isAuthError(first.errorCode, first.statusCode)) {
        val fresh = refreshAuthToken()
        if (!fresh.isNullOrBlank()) return request(fresh)
        // A failed refresh returns the original error rather than null, so the caller shows a
        // failure instead of a sign-in prompt.
        return first
    }
    return first
}

/** Keeps the list sorted by position ascending. */
private fun MutableState<List<ProfilePictureClient.Photo>>.applyPhotos(list: List<ProfilePictureClient.Photo>) {
    // sortedBy is stable, so photos with equal positions keep the order the server sent.
    photos = list.sortedBy { it.position }
}

private fun reload(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    reloadGeneration: MutableState<Int>,
    client: ProfilePictureClient,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    photos: MutableState<List<ProfilePictureClient.Photo>>,
    copyStrings: Map<String, String>,
) {
    loading.loading = true
    errorText.errorText = null
    // Suppose reload A sets the generation to 1 and reload B sets it to 2 before A finishes. A
    // then sees 1 != 2 and exits without touching photos, errorText or loading, and B clears
    // loading when it completes.
    reloadGeneration.reloadGeneration += 1
    val generation = reloadGeneration.reloadGeneration
    scope.launch {
        val result = withAuth(authToken, refreshAuthToken) { token -> client.listPhotos(token) }
        // A newer reload has started; its result wins.
        if (generation != reloadGeneration.reloadGeneration) return@launch
        when (result) {
            is ProfilePictureClient.Result.Ok -> photos.applyPhotos(result.data.photosOrEmpty())
            is ProfilePictureClient.Result.Error -> errorText.errorText =
                copyOrFallback(copyStrings, "mobile.profile.photo.upload_failed", "Could not update your photo. Please try again.")
            // A null result means no non-blank token existed when the request started.
            null -> errorText.errorText =
                copyOrFallback(copyStrings, "mobile.profile.photo.sign_in_required", "Sign in again to change your photo.")
        }
        loading.loading = false
    }
}
