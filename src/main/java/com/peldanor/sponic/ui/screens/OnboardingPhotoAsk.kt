/*
 * Shows a round avatar that, when tapped, opens the system image picker, turns the chosen image
 * into JPEG bytes off the main thread, uploads them, and then shows the new photo or an error. The
 * picker callback drives the whole flow. It sets the uploading flag, loads the bytes, uploads with
 * the current token, retries once with a refreshed token on an auth error, and then sets either
 * photoUrl or error. The uploading flag is passed up to the caller through onUploadingChanged. All
 * visible text is looked up in copyStrings, with English fallbacks.
 */
package com.peldanor.sponic.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import coil.compose.AsyncImage
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.ProfilePictureClient
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Onboarding photo step: pick and upload a profile picture, with no skip action. */
@Composable
fun OnboardingPhotoAsk(
    authToken: String?,
    copyStrings: Map<String, String>,
    modifier: Modifier = Modifier,
    currentPhotoUrl: String? = null,
    refreshAuthToken: suspend () -> String? = { null },
    onAvatarChanged: (String) -> Unit = {},
    onUploadingChanged: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val client = remember { ProfilePictureClient() }
    // photoUrl uses rememberSaveable, so a completed upload survives configuration changes. The
    // uploading and error states use plain remember and reset to their initial values.
    var photoUrl by rememberSaveable { mutableStateOf<String?>(null) }
    var uploading by remember { mutableStateOf(false) }

    // Keyed on uploading, so it runs on first composition (reporting false) and again on every
    // change of the flag.
    LaunchedEffect(uploading) {
        onUploadingChanged(uploading)
    }

    var error by remember { mutableStateOf<String?>(null) }

    // A null uri means the picker was dismissed without a choice, so the current state is left
    // untouched.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        uploading = true
        error = null
        // The scope comes from rememberCoroutineScope, so this work is tied to this composable
        // staying in composition.
        scope.launch {
            // Decoding and downscaling run on the IO dispatcher to keep the main thread free.
            val bytes = withContext(Dispatchers.IO) {
                loadDownscaledJpegForProfile(context, uri)
            }
            if (bytes == null) {
                uploading = false
                error = copyOrFallback(
                    copyStrings,
                    "mobile.profile.photo.load_failed",
                    "Could not read that photo. Please try another.",
                )
                return@launch
            }
            // A blank token counts as missing. In that case no upload is attempted and result
            // stays null, which leads to the sign-in-required message below.
            val token = authToken?.takeIf { it.isNotBlank() }
            var result: ProfilePictureClient.Result<ProfilePictureClient.Response>? = if (token != null) {
                client.upload(token, bytes)
            } else {
                null
            }
            // Only an Error result can trigger a refresh, either a 401 status or one of the two
            // token error codes. A null result, where no token was sent, never triggers one.
            val needsRefresh =
                result is ProfilePictureClient.Result.Error &&
                    (
                        result.statusCode == 401 ||
                            result.errorCode == "invalid_google_token" ||
                            result.errorCode == "invalid_token"
                        )
            if (needsRefresh) {
                val fresh = refreshAuthToken()
                // The upload is retried once, and only if the refreshed token is non-blank and
                // differs from the one already rejected. Otherwise result keeps the original
                // error.
                if (!fresh.isNullOrBlank() && fresh != token) {
                    result = client.upload(fresh, bytes)
                }
            }
            // The flag is cleared before branching, so every outcome re-enables the avatar tap.
            uploading = false
            when (val r = result) {
                is ProfilePictureClient.Result.Ok -> {
                    // The URL is chosen in this order: a non-blank avatar_url, then the primary
                    // photo's url, then the first photo's url. For example, a blank avatar_url
                    // with photos [A, B] where only B is primary yields B's url.
                    val url =
                        r.data.avatar_url?.takeIf { it.isNotBlank() }
                            ?: r.data
                                .photosOrEmpty()
                                .firstOrNull { it.isPrimary }
                                ?.url
                            ?: r.data.photosOrEmpty().firstOrNull()?.url
                    // If no URL can be found, an Ok result changes nothing and shows no error.
                    if (!url.isNullOrBlank()) {
                        photoUrl = url
                        onAvatarChanged(url)
                    }
                }
                is ProfilePictureClient.Result.Error -> {
                    // profilePhotoErrorMessage builds the text from the error and resolves copy
                    // keys through the lambda.
                    error = profilePhotoErrorMessage(r) { key, fallback ->
                        copyOrFallback(copyStrings, key, fallback)
                    }
                }
                null -> {
                    error = copyOrFallback(
                        copyStrings,
                        "mobile.profile.photo.sign_in_required",
                        "Sign in again to change your photo.",
                    )
                }
            }
        }
    }

    // A photo uploaded in this session takes priority over currentPhotoUrl. Blank values on either
    // side count as no photo.
    val shown = photoUrl?.takeIf { it.isNotBlank() } ?: currentPhotoUrl?.takeIf { it.isNotBlank() }
    // The caption is chosen in priority order: uploading, then uploaded this session, then an
    // existing photo. With none of these, no caption is shown.
    val label = when {
        uploading -> copyOrFallback(copyStrings, "mobile.pre_interview.photo_uploading", "Uploading…")
        photoUrl.isNullOrBlank().not() ->
            copyOrFallback(copyStrings, "mobile.payoff.photo_thanks_short", "Photo added")
        shown != null -> copyOrFallback(copyStrings, "mobile.pre_interview.photo_change", "Change photo")
        else -> null
    }
    // This text is the tap target's accessibility description in every state, not only when there
    // is no photo yet.
    val addLbl = copyOrFallback(copyStrings, "mobile.pre_interview.photo_title", "Add a photo")

    val avatarSize = 128.dp
    val badge = 32.dp

    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
    ) {
        // The outer box is the tap target. Taps are ignored during an upload, and each new pick
        // clears any previous error.
        Box(
            modifier = Modifier
                .size(avatarSize)
                .testTag("payoff.photo.pick")
                .semantics { contentDescription = addLbl }
                .clickable(enabled = !uploading) {
                    error = null
                    picker.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                    )
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // This is a circular backdrop, so the placeholder icon and the cropped image share the
            // same round shape.
            Box(
                modifier = Modifier
                    .size(avatarSize)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.Center,
            ) {
                if (shown != null) {
                    AsyncImage(
                        model = shown,
                        contentDescription = null,
                        modifier = Modifier
                            .size(avatarSize)
                            .clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Icon(
                        imageVector = Icons.Default.Person,
                        contentDescription = null,
                        modifier = Modifier.size(56.dp),
                        tint = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f),
                    )
                }
                // The spinner is drawn over the image or icon rather than replacing it.
                if (uploading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(SponicaSpacing.step6),
                        strokeWidth = SponicaSpacing.step1 / 2,
                    )
                }
            }
            // The camera badge is hidden while uploading and is pinned to the outer box's
            // bottom-end corner.
            if (!uploading) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(badge)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.surface),
                    contentAlignment = Alignment.Center,
                ) {
                    // The inner circle is smaller than the badge by step1. This leaves a ring of
                    // surface colour around the primary-coloured disc.
                    Box(
                        modifier = Modifier
                            .size(badge - SponicaSpacing.step1)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.primary),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Default.PhotoCamera,
                            contentDescription = null,
                            modifier = Modifier.size(SponicaSpacing.step4),
                            tint = MaterialTheme.colorScheme.onPrimary,
                        )
                    }
                }
            }
        }

        if (label != null) {
            Text(
                text = label,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        // error is a delegated property, so the null check does not smart-cast it; orEmpty
        // supplies a non-null String.
        if (error != null) {
            Text(
                text = error.orEmpty(),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Wraps copyText and passes the fallback as a named argument, so it is returned when the key is
 * missing from copyStrings.
 */
private fun copyOrFallback(
    copyStrings: Map<String, String>,
    key: String,
    fallback: String,
): String = copyText(copyStrings, key, fallback = fallback)
