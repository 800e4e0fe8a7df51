/*
 * Draws the profile photo grid: a three-column layout of photo tiles, plus an add tile while there
 * is still room, followed by a hint, an error line and an appearance expander. Every piece of
 * state comes in from the caller as a MutableState, and this code only reads and writes those
 * holders. Reading them during composition means any change, such as a new photo list, a busy flag
 * or an error, redraws the grid. Adding a photo goes through the supplied media picker. Tapping a
 * tile stores that photo in photoMenuTarget. Ticking a tile's invite box hands the photo and its
 * new value to setUseForInvite along with the shared holders it needs.
 */
package com.peldanor.sponic.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.peldanor.sponic.network.ProfilePictureClient
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the caller's state holders and callbacks so Content can read them without a long parameter
 * list. Writes to profilePhotos, photoBusy, photoError, photoMenuTarget and the rest reach the
 * caller, because the same MutableState objects are shared. The constructor is internal, so it is
 * built inside this module.
 */
internal class ProfilePhotosColumn internal constructor(
    private val maxProfilePhotos: Int,
    private val profilePhotos: MutableState<List<ProfilePictureClient.Photo>>,
    private val authToken: String?,
    private val pickProfilePhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    private val photoScope: CoroutineScope,
    private val refreshAuthToken: suspend () -> String?,
    private val profilePictureClient: ProfilePictureClient,
    private val displayedPhoto: MutableState<String>,
    private val onAvatarChanged: (String) -> Unit,
    private val copyStrings: Map<String, String>,
    private val photoUploading: MutableState<Boolean>,
    private val photoBusy: MutableState<Boolean>,
    private val photoMenuTarget: MutableState<ProfilePictureClient.Photo?>,
    private val photoError: MutableState<String?>,
    private val form: MutableState<ProfileFormState>,
) {
    /**
     * Emits an inner Column for the grid, hint and error, then a separate expander as a sibling in
     * the caller's ColumnScope. Call it from inside a Column, since it is an extension on
     * ColumnScope.
     */
    @Composable
    fun ColumnScope.Content() {
        // The step3 spacing applies only to the grid rows, hint and error inside this Column, not
        // to the expander added after it.
        Column(verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3)) {
            // A null entry stands for the add tile, so real photos and the add tile can flow
            // through one chunking pass.
            val cells = buildList<ProfilePictureClient.Photo?> {
                addAll(profilePhotos.value)
                // The add tile appears only below the limit. For example, with maxProfilePhotos =
                // 6 and 4 photos there are 5 cells. With 6 photos there are 6 cells and no add
                // tile.
                if (profilePhotos.value.size < maxProfilePhotos) add(null)
            }
            // Splits the cells into rows of three. Five cells become rows of sizes 3 and 2, and
            // the short row is padded with spacers at its end.
            cells.chunked(3).forEachIndexed { rowIndex, rowItems ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each cell takes weight 1 so that, together with the padding spacers, every
                    // cell is one third of the row width minus the step2 gaps.
                    rowItems.forEachIndexed { colIndex, photo ->
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step1),
                        ) {
                            // Photos are keyed by id. The add tile is keyed by its grid position,
                            // so with 4 photos it sits at row 1, column 1 and gets the key
                            // "add-1-1".
                            val cellKey = photo?.id ?: "add-$rowIndex-$colIndex"
                            // Keying ties the remembered lambdas below to one photo. When photos
                            // are added, removed or reordered, a cell does not keep a neighbour's
                            // callbacks.
                            key(cellKey) {
                                when (photo) {
                                    // The add tile is enabled only when no upload or other photo
                                    // operation is running, a non-blank auth token exists, and the
                                    // list is below the limit. That last check repeats the
                                    // condition under which this null cell was added.
                                    null -> {
                                        // "+" add cell.
                                        val addEnabled = !photoUploading.value && !photoBusy.value && !authToken.isNullOrBlank() && profilePhotos.value.size < maxProfilePhotos
                                        // Remembered per launcher, so the click lambda stays the
                                        // same across recompositions unless the launcher instance
                                        // changes.
                                        val onAdd = remember(pickProfilePhoto) {
                                            {
                                                // Opens the system photo picker limited to images.
                                                // The picked Uri goes to whatever result callback
                                                // the launcher was registered with, not to this
                                                // tile.
                                                pickProfilePhoto.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                                                Unit
                                            }
                                        }
                                        // A square tile with rounded corners and an outline. When
                                        // addEnabled is false the tile ignores taps but still
                                        // shows its contents.
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .aspectRatio(1f)
                                                .clip(RoundedCornerShape(10.dp))
                                                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(10.dp))
                                                .clickable(enabled = addEnabled, onClick = onAdd),
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            // While photoUploading is true the icon and label are
                                            // replaced by a small spinner. The tile is also
                                            // disabled then, because addEnabled checks the same
                                            // flag.
                                            if (photoUploading.value) {
                                                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                                            } else {
                                                Column(
                                                    horizontalAlignment = Alignment.CenterHorizontally,
                                                    verticalArrangement = Arrangement.Top,
                                                ) {
                                                    Icon(Icons.Default.Add, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                                                    Text(
                                                        text = t(copyStrings, "mobile.profile.photos.add", "Add photo"),
                                                        style = MaterialTheme.typography.labelSmall,
                                                        color = MaterialTheme.colorScheme.primary,
                                                    )
                                                }
                                            }
                                        }
                                    }

                                    else -> {
                                        // Tapping a photo only records it in photoMenuTarget. This
                                        // tile opens nothing itself. Keying on photo means an
                                        // updated photo value gets a fresh lambda that stores the
                                        // new value.
                                        val onOpenMenu = remember(photo) {
                                            { photoMenuTarget.value = photo }
                                        }
                                        // Photo taps are blocked while photoBusy is true, so no
                                        // new action can start on top of one still running. Unlike
                                        // the add tile, uploads do not block this tile.
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .aspectRatio(1f)
                                                .clip(RoundedCornerShape(10.dp))
                                                .clickable(enabled = !photoBusy.value, onClick = onOpenMenu),
                                            contentAlignment = Alignment.TopStart,
                                        ) {
                                            // Crop scaling fills the square tile and trims
                                            // whatever falls outside it. The clip on the Box
                                            // rounds the image corners.
                                            AsyncImage(
                                                model = photo.url,
                                                contentDescription = t(copyStrings, "mobile.profile.photo.content_description", "Profile photo"),
                                                modifier = Modifier.fillMaxSize(),
                                                contentScale = ContentScale.Crop,
                                            )
                                            // Primary badge in the top-right.
                                            if (photo.is_primary) {
                                                // The star sits in the top-end corner on a mostly
                                                // opaque circular backdrop, so it stays visible over
                                                // any image. It appears only on the photo whose
                                                // is_primary flag is set.
                                                Icon(
                                                    Icons.Default.Star,
                                                    contentDescription = t(copyStrings, "mobile.profile.photos.primary_badge", "Profile picture"),
                                                    modifier = Modifier
                                                        .align(Alignment.TopEnd)
                                                        .padding(SponicaSpacing.step1)
                                                        .size(18.dp)
                                                        .background(
                                                            MaterialTheme.colorScheme.surface.copy(alpha = 0.85f),
                                                            CircleShape,
                                                        )
                                                        .padding(2.dp),
                                                    tint = MaterialTheme.colorScheme.primary,
                                                )
                                            }
                                            // Spinner while the image is still
                                            // being illustrated.
                                            if (photo.isBeingIllustrated) {
                                                // The spinner and the illustration badge share the
                                                // bottom-start corner. The spinner wins while
                                                // isBeingIllustrated is true, so the two never
                                                // appear at once. A photo with neither flag shows
                                                // nothing there.
                                                CircularProgressIndicator(
                                                    modifier = Modifier
                                                        .align(Alignment.BottomStart)
                                                        .padding(SponicaSpacing.step1)
                                                        .size(16.dp),
                                                    strokeWidth = 2.dp,
                                                )
                                            } else if (photo.isIllustration) {
                                                // Illustration badge.
                                                Icon(
                                                    Icons.Default.Brush,
                                                    contentDescription = t(copyStrings, "mobile.profile.photos.illustration_badge", "Illustration"),
                                                    modifier = Modifier
                                                        .align(Alignment.BottomStart)
                                                        .padding(SponicaSpacing.step1)
                                                        .size(18.dp)
                                                        .background(
                                                            MaterialTheme.colorScheme.surface.copy(alpha = 0.85f),
                                                            CircleShape,
                                                        )
                                                        .padding(2.dp),
                                                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                                )
                                            }
                                        }
                                        // "Invite Image" participation toggle.
                                        val onInviteToggle = remember(
                                            photoScope,
                                            authToken,
                                            refreshAuthToken,
                                            profilePictureClient,
                                            displayedPhoto,
                                            onAvatarChanged,
                                            copyStrings,
                                            photo,
                                        ) {
                                            { checked: Boolean ->
                                                setUseForInvite(
                                                    photoScope,
                                                    photoBusy,
                                                    photoError,
                                                    profilePictureClient,
                                                    authToken,
                                                    refreshAuthToken,
                                                    onAvatarChanged,
                                                    profilePhotos,
                                                    displayedPhoto,
                                                    copyStrings,
                                                    photo,
                                                    checked,
                                                )
                                            }
                                        }
                                        // The whole row acts as one checkbox for accessibility and
                                        // taps. Its checked state comes only from
                                        // photo.use_for_invite, so the box changes only after
                                        // profilePhotos holds an updated photo. Clicking it calls
                                        // onInviteToggle with the inverted value and is ignored
                                        // while photoBusy is true.
                                        Row(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .toggleable(
                                                    value = photo.use_for_invite,
                                                    enabled = !photoBusy.value,
                                                    role = Role.Checkbox,
                                                    onValueChange = onInviteToggle,
                                                ),
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                                        ) {
                                            // Purely visual, with no description of its own,
                                            // because the toggleable row already reports the
                                            // checked state. The tint and icon follow the same
                                            // use_for_invite flag.
                                            Icon(
                                                imageVector = if (photo.use_for_invite) Icons.Default.CheckBox else Icons.Default.CheckBoxOutlineBlank,
                                                contentDescription = null,
                                                modifier = Modifier.size(16.dp),
                                                tint = if (photo.use_for_invite) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                                            )
                                            // Weight plus a single line with an ellipsis keeps a
                                            // long label from widening or wrapping inside a
                                            // third-width cell.
                                            Text(
                                                text = t(copyStrings, "mobile.profile.photos.invite_label", "Invite Image"),
                                                style = MaterialTheme.typography.labelSmall,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis,
                                                modifier = Modifier.weight(1f),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Pad each row to exactly 3 cells.
                    repeat(3 - rowItems.size) {
                        // Weighted spacers fill the missing slots of a short row. A row of 2 cells
                        // gets 1 spacer, so its cells keep the same width as those in full rows.
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
            // The invite hint is shown only once at least one photo exists, since there is nothing
            // to tag before that.
            if (profilePhotos.value.isNotEmpty()) {
                Text(
                    text = t(
                        copyStrings,
                        "mobile.profile.photos.invite_hint_short",
                        "Tag the photos that show your face clearly. Spotka draws your invitation cards from them.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Shows the current error text whenever photoError is non-null, below the grid and
            // hint. Nothing here clears it.
            photoError.value?.let { msg ->
                Text(text = msg, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            }
        }
        // Placed outside the inner Column, so it follows the grid in the caller's column without
        // the step3 spacing. Like the hint, it appears only when at least one photo exists.
        if (profilePhotos.value.isNotEmpty()) {
            // "How you look" expander below the photos grid.
            ExpandableBlock(t(copyStrings, "mobile.profile.invite_appearance.disclosure", "Edit how you look in invitation images")) {
                // Receives the shared form holder itself, not a copy of its value, so edits made
                // inside the expander reach the caller's ProfileFormState.
                InviteAppearanceContent(copyStrings = copyStrings, formState = form)
            }
        }
    }
}
