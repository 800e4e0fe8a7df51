/*
 * Shows the user's profile photos in a three-column grid and lets them upload, choose the profile
 * picture, tag invite images and delete photos. All screen state lives in remembered Compose state
 * inside MediaScreen. Its local functions launch coroutines on the screen's scope and call the
 * network helpers, passing the refresh callback along. On success they patch the photos list in
 * memory instead of refetching it. The loading, uploading and busy flags switch the spinner and
 * disable the matching controls while a request runs, and all visible text goes through
 * mediaScreenT with English fallbacks.
 */
package com.peldanor.sponic.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.peldanor.sponic.network.ProfilePictureClient
import com.peldanor.sponic.network.ProfilePictureClient.Photo
import com.peldanor.sponic.ui.components.SponicaTopAppBar
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.copyText
import kotlinx.coroutines.CoroutineScope
import android.content.Context
import android.net.Uri

/**
 * authToken may be null or blank, in which case the add cell is disabled. refreshAuthToken is
 * handed to every network helper, and its default returns null.
 */
@Composable
fun MediaScreen(
    authToken: String?,
    topBarActions: SponicaTopBarActions,
    onBack: () -> Unit,
    refreshAuthToken: suspend () -> String? = { null },
) {
    // Holds the copy map for every text lookup on this screen. A null map makes each label use its
    // fallback.
    val copyStrings = topBarActions.copyStrings
    val context = LocalContext.current
    // Remembered so that one client instance lasts across recompositions instead of being rebuilt
    // on each one.
    val client = remember { ProfilePictureClient() }
    // Every request below runs on this scope, which is tied to the screen's place in composition
    // rather than to any single effect.
    val scope = rememberCoroutineScope()

    // Kept sorted with the primary photo first. Later edits replace, remove or re-flag entries by
    // id, and only upload and reload re-sort the list.
    var photos by remember { mutableStateOf<List<Photo>>(emptyList()) }
    // Starts true so the first frame shows the spinner until the first reload finishes.
    var loading by remember { mutableStateOf(true) }
    // True only while a picked image is uploading. It swaps the add cell's icon for a spinner and
    // disables that cell.
    var uploading by remember { mutableStateOf(false) }
    // Set during promote, invite-toggle and delete requests. It disables tile menus, invite rows
    // and the delete dialog's buttons.
    var busy by remember { mutableStateOf(false) }
    // One shared message slot. Most actions clear it before they start, and any failure overwrites
    // it.
    var errorText by remember { mutableStateOf<String?>(null) }
    // Set only when a reload fails with a message that should replace the grid.
    var loadFailed by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // Counts reload calls. Only the first one may surface a 401 as an error.
    var reloadGeneration by remember { mutableStateOf(0) }
    // The photo that the delete dialog acts on. It is set from the tile menu and cleared when the
    // dialog closes or the delete succeeds.
    var deleteTarget by remember { mutableStateOf<Photo?>(null) }

    // Limits both the upload check and whether the grid gets an add cell. The fallback messages
    // also say 12, so they must change together with it.
    val maxPhotos = 12

    // The picker hands back a null uri when the user cancels, and then nothing runs.
    val pickPhoto = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        uri?.let {
            scope.launch {
                // Checked on the client before any network call. The server can still reject the
                // upload with max_photos_reached, which is handled below.
                if (photos.size >= maxPhotos) {
                    errorText = mediaScreenT(
                        copyStrings,
                        "mobile.profile.photos.max_reached",
                        "You can add up to 12 photos."
                    )
                    return@launch
                }
                uploading = true
                errorText = null
                // runCatching turns any exception thrown by the upload into a failure result, so
                // the flag reset at the end still runs.
                runCatching { client.uploadFromUri(context, authToken, it) }
                    .recoverCatching { e ->
                        val fresh = if (e is ProfilePictureClient.PictureException &&
                            (e.code == "HTTP_401" || isAuthError(e.code, 0))
                        ) refreshAuthToken() else null
                        if (fresh.isNullOrBlank()) throw e
                        client.uploadFromUri(context, fresh, it)
                    }
                    .onSuccess {
                        // Appends the new photo and re-sorts it: primary photos first, then by
                        // created_at compared as strings. A missing created_at counts as "", so it
                        // sorts before any dated photo. For example, primary P, dated D and
                        // undated U become P, U, D.
                        photos = (photos + it).sortedWith(
                            compareByDescending<Photo> { p -> p.is_primary }
                                .thenBy { p -> p.created_at ?: "" },
                        )
                    }
                    .onFailure {
                        // Two known error codes get localized messages. Any other failure shows
                        // its own message, or a generic retry text if it has none.
                        errorText = when {
                            it is ProfilePictureClient.PictureException && it.code == "storage_quota_exceeded" ->
                                mediaScreenT(
                                    copyStrings,
                                    "mobile.profile.storage_quota_exceeded",
                                    "Upload would exceed Free storage. Delete a file or check usage in Account → Storage, or move to Pro storage to store more."
                                )
                            it is ProfilePictureClient.PictureException && it.code == "max_photos_reached" ->
                                mediaScreenT(
                                    copyStrings,
                                    "mobile.profile.photos.max_reached",
                                    "You can add up to 12 photos."
                                )
                            else ->
                                it.message
                                    ?: mediaScreenT(copyStrings, "common.try_again_msg", "Please try again.")
                        }
                    }
                // Runs after either branch, so a failed upload re-enables the add cell.
                uploading = false
            }
        }
    }

    // Each call starts a new coroutine. When reloads overlap, only the most recently started one
    // sets photos and loading.
    fun reload() {
        scope.launch {
            loading = true
            errorText = null
            loadFailed = false
            // Incremented before it is read in the same coroutine, so the first reload sees 1.
            reloadGeneration++
            val generation = reloadGeneration
            fun sortPhotos(list: List<Photo>): List<Photo> =
                list.sortedWith(
                    compareByDescending<Photo> { it.is_primary }
                        .thenBy { it.created_at ?: "" },
                )

            // The first load (generation 1) shows a 401 as an error. Any later reload (2 and up)
            // treats a 401 as an empty list with no message.
            val allowSoftFail401 = reloadGeneration > 1
            // The helper may call refreshAuthToken and retry. Its Result decides which branch
            // below runs.
            val r = profilePictureListWithOptionalRefresh(authToken, refreshAuthToken, client)
            if (generation != reloadGeneration) return@launch
            r.onSuccess {
                // Sorted with the same order the upload path uses, so the list keeps one order
                // whichever way it was filled.
                photos = sortPhotos(it)
                errorText = null
            }.onFailure {
                // A soft 401 still clears the list, so photos from an earlier token are not kept
                // on screen.
                if (it is ProfilePictureClient.PictureException && it.code == "HTTP_401" && allowSoftFail401) {
                    photos = emptyList()
                    errorText = null
                } else {
                    // With an empty list and a message, the grid is replaced by the full-width
                    // error text further down.
                    photos = emptyList()
                    loadFailed = true
                    errorText = it.message
                        ?: mediaScreenT(
                            copyStrings,
                            "mobile.profile.photos.load_failed",
                            "Could not load photos."
                        )
                }
            }
            // Cleared on both paths, so the grid or the error always replaces the spinner.
            loading = false
        }
    }

    // Runs on first composition and again whenever authToken changes. reload launches on the
    // screen scope, so a token change does not cancel a load already in progress.
    LaunchedEffect(authToken) {
        reload()
    }

    // The invite row always passes the opposite of the current flag. The early return covers a
    // call whose value already matches, so no request is made.
    fun setUseForInvite(photo: Photo, checked: Boolean) {
        scope.launch {
            if (photo.use_for_invite == checked) return@launch
            busy = true
            errorText = null
            // On success the server's returned photo replaces the local one with the same id. The
            // tick therefore shows the server's value, not the requested one.
            profilePictureSetUseForInviteWithOptionalRefresh(
                authToken,
                photo.id,
                checked,
                refreshAuthToken,
                client,
            ).onSuccess { updated ->
                photos = photos.map { if (it.id == photo.id) updated else it }
            }.onFailure {
                // On failure the list is left unchanged, so the checkbox keeps its old state.
                errorText = it.message
                    ?: mediaScreenT(
                        copyStrings,
                        "mobile.profile.invite.set_failed",
                        "Could not update invite photo."
                    )
            }
            busy = false
        }
    }

    // Unlike the other actions, this does not clear errorText first, so an earlier message stays
    // until replaced.
    fun setPrimary(photo: Photo) {
        scope.launch {
            busy = true
            profilePicturePromoteWithOptionalRefresh(
                authToken,
                photo.id,
                refreshAuthToken,
                client,
            ).onSuccess {
                // Marks only the chosen id as primary and clears the flag on every other photo.
                // The list is not re-sorted, so the star moves but the tile keeps its grid
                // position until the next reload or upload.
                photos = photos.map { p -> p.copy(is_primary = p.id == photo.id) }
            }.onFailure {
                errorText = it.message
                    ?: mediaScreenT(
                        copyStrings,
                        "mobile.media.set_primary_failed",
                        "Could not set profile picture."
                    )
            }
            busy = false
        }
    }

    // Called only from the confirmation dialog, which stays open while the request runs.
    fun deletePhoto(photo: Photo) {
        scope.launch {
            busy = true
            profilePictureDeleteWithOptionalRefresh(
                authToken,
                photo.id,
                refreshAuthToken,
                client,
            ).onSuccess {
                // On success the photo is removed by id and the dialog is closed. On failure the
                // dialog stays open and the message is set behind it.
                photos = photos.filterNot { p -> p.id == photo.id }
                showDeleteConfirm = false
                deleteTarget = null
            }.onFailure {
                errorText = it.message
                    ?: mediaScreenT(
                        copyStrings,
                        "mobile.profile.photo.delete_failed",
                        "Could not delete photo."
                    )
            }
            busy = false
        }
    }

    // The dialog shows whenever showDeleteConfirm is set.
    if (showDeleteConfirm) {
        // Read once per composition. The confirm button stays disabled if the dialog is somehow
        // shown with no target.
        val target = deleteTarget
        AlertDialog(
            onDismissRequest = {
                if (!busy) {
                    showDeleteConfirm = false
                    deleteTarget = null
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !busy && target != null,
                    onClick = { target?.let { deletePhoto(it) } },
                ) { mediaScreenButtonLabel(copyStrings) }
            },
            dismissButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        showDeleteConfirm = false
                        deleteTarget = null
                    },
                ) { Text(mediaScreenT(copyStrings, "common.cancel", "Cancel")) }
            },
            title = {
                Text(
                    mediaScreenT(copyStrings, "mobile.media.delete_selected_title", "Remove selected photos?"),
                )
            },
            text = {
                Text(
                    mediaScreenT(
                        copyStrings,
                        "mobile.profile.photo.delete_confirm_body",
                        "This photo will be removed from your profile."
                    )
                )
            },
        )
    }

    // The scaffold puts the shared top bar above a padded, vertically scrolling column. The grid
    // therefore scrolls as a whole rather than lazily.
    Scaffold(
        topBar = {
            SponicaTopAppBar(
                title = mediaScreenT(copyStrings, "mobile.media.title", "My Media"),
                topBarActions = topBarActions,
                navigationIcon = { mediaScreenNavigationIcon(onBack, copyStrings) },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(SponicaSpacing.step4),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
        ) {
            // Three mutually exclusive states: spinner while loading, full error text when nothing
            // loaded, otherwise the grid.
            if (loading) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            } else if (loadFailed && errorText != null && photos.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(SponicaSpacing.step8),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = errorText!!,
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.error,
                        textAlign = TextAlign.Center,
                    )
                }
            } else {
                // A null entry marks the add cell and is added only below the cap. For example, 5
                // photos give 6 cells in rows of 3 and 3, 11 give 12 cells, and 12 give 12 photo
                // cells with no add cell.
                val cells = buildList<Photo?> {
                    addAll(photos)
                    if (photos.size < maxPhotos) add(null)
                }
                // Each chunk becomes one Row of up to three equal-weight columns.
                val rows = cells.chunked(3)
                rows.forEachIndexed { rowIndex, rowItems ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Every cell takes weight 1, so each stays one third of the row width
                        // whatever it holds.
                        rowItems.forEachIndexed { colIndex, photo ->
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step1),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // The add cell has no id, so its key is built from its grid position.
                                key(photo?.id ?: "add-$rowIndex-$colIndex") {
                                    if (photo == null) {
                                        // The add cell is clickable only when no upload or other
                                        // request is running and a non-blank token exists. The
                                        // picker is limited to images.
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .aspectRatio(1f)
                                                .clip(RoundedCornerShape(10.dp))
                                                .border(
                                                    1.dp,
                                                    MaterialTheme.colorScheme.outlineVariant,
                                                    RoundedCornerShape(10.dp),
                                                )
                                                .clickable(
                                                    enabled = !uploading && !busy && !authToken.isNullOrBlank(),
                                                    onClick = {
                                                        pickPhoto.launch(
                                                            PickVisualMediaRequest(
                                                                ActivityResultContracts.PickVisualMedia.ImageOnly,
                                                            ),
                                                        )
                                                    },
                                                ),
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            // Only the add cell shows upload progress. Existing
                                            // tiles stay usable unless busy is also set.
                                            if (uploading) {
                                                CircularProgressIndicator(
                                                    modifier = Modifier.size(24.dp),
                                                    strokeWidth = 2.dp,
                                                )
                                            } else {
                                                // Normal add-cell content: a plus icon above a short
                                                // label, both in the primary color.
                                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                                    Icon(
                                                        Icons.Default.Add,
                                                        contentDescription = null,
                                                        tint = MaterialTheme.colorScheme.primary,
                                                    )
                                                    Text(
                                                        mediaScreenT(
                                                            copyStrings,
                                                            "mobile.profile.photos.add",
                                                            "Add photo",
                                                        ),
                                                        style = MaterialTheme.typography.labelSmall,
                                                        color = MaterialTheme.colorScheme.primary,
                                                    )
                                                }
                                            }
                                        }
                                    } else {
                                        // Remembered inside the id key, so an open menu stays with
                                        // its photo even if the tile moves to another grid
                                        // position.
                                        val showMenu = remember { mutableStateOf(false) }
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .aspectRatio(1f)
                                                .clip(RoundedCornerShape(10.dp))
                                                .clickable(enabled = !busy) { showMenu.value = true },
                                            contentAlignment = Alignment.TopStart,
                                        ) {
                                            // Coil loads the photo URL asynchronously and crops it
                                            // to fill the square tile.
                                            AsyncImage(
                                                model = photo.url,
                                                contentDescription = mediaScreenT(
                                                    copyStrings,
                                                    "mobile.profile.photo.content_description",
                                                    "Profile photo",
                                                ),
                                                modifier = Modifier.fillMaxSize(),
                                                contentScale = ContentScale.Crop,
                                            )
                                            // Only the primary photo gets a star in its top-right
                                            // corner. Its content description tells screen readers
                                            // which photo is the profile picture.
                                            if (photo.is_primary) {
                                                Icon(
                                                    Icons.Default.Star,
                                                    contentDescription = mediaScreenT(
                                                        copyStrings,
                                                        "mobile.profile.photos.primary_badge",
                                                        "Profile picture",
                                                    ),
                                                    modifier = Modifier
                                                        .align(Alignment.TopEnd)
                                                        .padding(SponicaSpacing.step1)
                                                        .size(18.dp)
                                                        .background(
                                                            MaterialTheme.colorScheme.surface.copy(alpha = 0.85f),
                                                            RoundedCornerShape(50),
                                                        )
                                                        .padding(2.dp),
                                                    tint = MaterialTheme.colorScheme.primary,
                                                )
                                            }
                                            // Opened by tapping the tile and closed by either item
                                            // or by dismissing it.
                                            DropdownMenu(
                                                expanded = showMenu.value,
                                                onDismissRequest = { showMenu.value = false },
                                            ) {
                                                // Disabled for the photo that is already primary, so
                                                // promoting the current picture cannot be chosen.
                                                DropdownMenuItem(
                                                    text = {
                                                        Text(
                                                            mediaScreenT(
                                                                copyStrings,
                                                                "mobile.profile.photo.make_primary",
                                                                "Make Profile Picture",
                                                            ),
                                                        )
                                                    },
                                                    enabled = !busy && !photo.is_primary,
                                                    onClick = {
                                                        setPrimary(photo)
                                                        showMenu.value = false
                                                    },
                                                )
                                                // Only records the target and opens the confirmation
                                                // dialog. The actual request runs from the dialog.
                                                DropdownMenuItem(
                                                    text = {
                                                        Text(
                                                            mediaScreenT(
                                                                copyStrings,
                                                                "mobile.profile.photo.remove",
                                                                "Remove Photo",
                                                            ),
                                                            color = MaterialTheme.colorScheme.error,
                                                        )
                                                    },
                                                    enabled = !busy,
                                                    onClick = {
                                                        showMenu.value = false
                                                        deleteTarget = photo
                                                        showDeleteConfirm = true
                                                    },
                                                )
                                            }
                                        }
                                        // The whole row toggles the invite flag. The Checkbox role
                                        // is set on both the clickable and the semantics so
                                        // accessibility services treat it as a checkbox.
                                        Row(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .clickable(enabled = !busy, role = Role.Checkbox) {
                                                    setUseForInvite(photo, !photo.use_for_invite)
                                                }
                                                .semantics { role = Role.Checkbox },
                                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            // The filled or empty box and its tint both follow
                                            // use_for_invite. That flag changes only after a
                                            // successful request.
                                            Icon(
                                                if (photo.use_for_invite) Icons.Default.CheckBox
                                                else Icons.Default.CheckBoxOutlineBlank,
                                                contentDescription = null,
                                                modifier = Modifier.size(16.dp),
                                                tint = if (photo.use_for_invite) {
                                                    MaterialTheme.colorScheme.primary
                                                } else {
                                                    MaterialTheme.colorScheme.onSurfaceVariant
                                                },
                                            )
                                            // Takes the remaining width and is cut to one line
                                            // with an ellipsis, so long translations do not make
                                            // rows taller.
                                            Text(
                                                mediaScreenT(
                                                    copyStrings,
                                                    "mobile.profile.photos.invite_label",
                                                    "Invite Image",
                                                ),
                                                modifier = Modifier.weight(1f),
                                                style = MaterialTheme.typography.labelSmall,
                                                overflow = TextOverflow.Ellipsis,
                                                maxLines = 1,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        // Fills a short last row with empty weighted spacers. For example, a row
                        // holding 1 item gets 2 spacers, so that cell stays one third wide instead
                        // of stretching.
                        repeat(3 - rowItems.size) { Spacer(Modifier.weight(1f)) }
                    }
                }

                // Explains the invite checkbox, shown only once there is at least one photo to
                // tag.
                if (photos.isNotEmpty()) {
                    Text(
                        mediaScreenT(
                            copyStrings,
                            "mobile.profile.photos.invite_hint_short",
                            "Tag the photos that show your face clearly. Spotka draws your invitation cards from them."
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // In this branch loading is already false, and an empty list here means the load
                // did not fail, so this empty state appears below the lone add cell.
                if (photos.isEmpty() && !loading) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = SponicaSpacing.step8),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Icon(
                                Icons.Default.FolderOpen,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // Separates the folder icon from the title.
                            Spacer(Modifier.height(SponicaSpacing.step4))
                            Text(
                                mediaScreenT(copyStrings, "mobile.media.empty_title", "No photos yet"),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.titleMedium,
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                            Spacer(Modifier.height(SponicaSpacing.step1))
                            // Body text that prompts the first upload.
                            Text(
                                mediaScreenT(
                                    copyStrings,
                                    "mobile.media.empty_body",
                                    "Add a photo to get started."
                                ),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }

                // Shows failures from uploads, edits and soft reloads below the grid. It stays
                // visible until the next action clears it or a new failure replaces it.
                errorText?.let { err ->
                    Text(
                        text = err,
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
    }
}

/**
 * The back arrow for the top bar. Its content description comes from the copy map under
 * common.back.
 */
@Composable
private fun mediaScreenNavigationIcon(onBack: () -> Unit, copyStrings: Map<String, String>?) {
    // Calls the caller's onBack directly and has no state of its own.
    IconButton(onClick = onBack) {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = mediaScreenT(copyStrings, "common.back", "Back")
        )
    }
}

/**
 * Label for the delete dialog's confirm button, read from the copy map under common.remove with an
 * English fallback.
 */
@Composable
private fun mediaScreenButtonLabel(copyStrings: Map<String, String>?) {
    Text(mediaScreenT(copyStrings, "common.remove", "Remove"))
}

// Looks up a copy string by key, falling back to the given default text.
private fun mediaScreenT(strings: Map<String, String>?, key: String, fallback: String): String =
    strings?.get(key)?.takeIf { it.isNotBlank() } ?: fallback

/*
 * Manages the photo list state for a profile media screen. Private extension properties give each
 * MutableState holder a name for its role. withAuth runs a client request and refreshes the token
 * at most once after an auth failure. reload starts a list fetch and applies the result only if no
 * newer reload has begun since. Failures and missing tokens become user-facing messages, looked up
 * through copyOrFallback with built-in English fallbacks.
 */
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
internal fun isAuthError(code: String?, status: Int): Boolean =
    status == 401 || code == "invalid_google_token" || code == "invalid_token"

/**
 * Single authenticated retry: if [request] fails with an auth error and the token can be
 * refreshed, retry once. Returns the final result, or null when no usable token exists
 * (the caller treats that as a prompt-to-sign-in rather than a failure).
 */
internal suspend fun <T> withAuth(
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
internal fun MutableState<List<ProfilePictureClient.Photo>>.applyPhotos(list: List<ProfilePictureClient.Photo>) {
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

/*
 * Runs profile-photo changes as coroutines in the caller's scope, raising a shared busy or
 * uploading flag first and updating Compose state from the result. Each request goes through
 * withAuth with the current token and refresh callback. An Ok result replaces the list through
 * applyPhotos, an Error becomes text through profilePhotoErrorMessage, and null shows a sign-in
 * message. All text comes from copyStrings, with an English fallback. Uploads are checked against
 * the photo limit before pickPhotoUpload runs.
 */
// Helpers that run the photo set-as-invite, set-primary and delete requests,
// and the picker callback that starts an upload.
internal fun setUseForInvite(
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
      client.setUseForInvite(token, photo.id, checked)
    }
    when (res) {
      is ProfilePictureClient.Result.Ok -> photos.applyPhotos(res.data.photosOrEmpty())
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
    val res = withAuth(authToken, refreshAuthToken) { token -> client.setPrimary(token, photo.id) }
    when (res) {
      is ProfilePictureClient.Result.Ok -> photos.applyPhotos(res.data.photosOrEmpty())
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
      is ProfilePictureClient.Result.Ok -> photos.applyPhotos(res.data.photosOrEmpty())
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
