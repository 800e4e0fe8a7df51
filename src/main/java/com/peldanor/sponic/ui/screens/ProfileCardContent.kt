/*
 * Draws the profile card's header row inside a caller's Column: a round avatar, a text column with
 * name, district, headline and intro, and an optional preview button. All data comes from the
 * shared MutableState holders passed to the constructor, so every read recomposes when another
 * screen part changes them, and every click only writes back into those holders or scrolls the
 * shared ScrollState. The avatar tap sets photosExpanded and scrolls to photosOffset, the district
 * eye rewrites the form, the intro button selects the "intro" editor, and the preview button sets
 * hostProfileTarget. The card builds its display strings from the form and the overview
 * attributes, and passes each copy key with an English fallback to copyText.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.peldanor.sponic.model.ProfileHeadline
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.ui.components.HostProfileTarget
import com.peldanor.sponic.ui.theme.SponicaIconSize
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/* ── Profile card: photo + identity header ────────────────────────────
 * The photo circle plus the label to its right (full name, public
 * district, headline, About You blurb), followed at the row's end by a
 * preview button when a profile user id is known. */
internal class ProfileCardContent(
    private val authToken: String?,
    private val photosExpanded: MutableState<Boolean>,
    private val profileScope: CoroutineScope,
    private val profileScrollState: ScrollState,
    private val copyStrings: Map<String, String>,
    private val displayedPhoto: MutableState<String>,
    private val form: MutableState<ProfileFormState>,
    private val photoUploading: MutableState<Boolean>,
    private val photoBusy: MutableState<Boolean>,
    private val photosOffset: MutableIntState,
    private val editorRunIds: MutableState<List<String>>,
    private val editorRunIndex: MutableIntState,
    private val peopleEditorId: MutableState<String?>,
    private val aboutExpanded: MutableState<Boolean>,
    private val profileOverview: MutableState<ProfileSyncClient.ProfileOverview?>,
    private val editorDraft: MutableState<ProfileFormState?>,
    private val profileUserId: MutableState<String?>,
    private val hostProfileTarget: MutableState<HostProfileTarget?>,
) {
    /**
     * Declared as an operator invoke extension on ColumnScope, so a caller writes content() inside
     * its own Column and the single Row below is emitted into that column; the receiver is not
     * used beyond that.
     */
    @Composable
    operator fun ColumnScope.invoke() {
                    /* ── Profile header: photo left · fact + intro ──── */
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(20.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Big photo. Tap expands the photos section and scrolls to it.
                        val initials = listOfNotNull(
                            form.value.firstName.firstOrNull(),
                            form.value.lastName.firstOrNull(),
                        ).joinToString("").uppercase()
                            .ifEmpty { form.value.displayName.firstOrNull()?.uppercase() ?: "?" }
                        // A single flag gates both the click and the pencil marker, so the marker
                        // shows only when a tap will work. For example, with a token present and
                        // no upload running it is true, and it becomes false as soon as
                        // photoUploading or photoBusy flips or authToken is null or blank.
                        val avatarClickable = !photoUploading.value && !photoBusy.value && !authToken.isNullOrBlank()
                        // The initials are computed before this Box from the first letters of
                        // firstName and lastName, e.g. "ana"/"lee" gives "AL" and "ana"/"" gives
                        // "A". If both are empty they fall back to the first letter of
                        // displayName, and then to "?".
                        Box(
                            modifier = Modifier
                                .size(64.dp)
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.primaryContainer)
                                .clickable(
                                    enabled = avatarClickable,
                                    onClickLabel = copyText(copyStrings, "mobile.profile.photos.manage", "Manage photos"),
                                    role = Role.Button,
                                ) {
                                    // The section is expanded before the scroll starts, so the
                                    // photos section is open when the list arrives at its offset.
                                    photosExpanded.value = true
                                    // animateScrollTo suspends, so it runs in profileScope rather
                                    // than in the click callback. photosOffset is read when the
                                    // coroutine runs, so it scrolls to the latest measured offset,
                                    // not the one from composition.
                                    profileScope.launch { profileScrollState.animateScrollTo(photosOffset.intValue) }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            // The photo is read once per composition. A null or blank URL falls to
                            // the initials branch, so an empty string never reaches AsyncImage.
                            val photoUrl = displayedPhoto.value
                            if (!photoUrl.isNullOrBlank()) {
                                // Crop plus the extra CircleShape clip fill the 64 dp circle
                                // without letterboxing, whatever the image's aspect ratio.
                                // contentDescription is null because the Box's click label already
                                // describes the action.
                                AsyncImage(
                                    model = photoUrl,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize().clip(CircleShape),
                                    contentScale = ContentScale.Crop,
                                )
                            } else {
                                // Initials are styled with onPrimaryContainer to contrast with the
                                // primaryContainer background set on the Box.
                                Text(
                                    text = initials,
                                    fontWeight = FontWeight.Bold,
                                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                                    style = MaterialTheme.typography.headlineSmall,
                                )
                            }
                            // Box stacks children in order, so the spinner draws over the photo or
                            // initials. Because this is an if/else, the spinner and the pencil
                            // never show together.
                            if (photoUploading.value || photoBusy.value) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(28.dp),
                                    strokeWidth = 3.dp,
                                )
                            } else if (avatarClickable) {
                                // Pencil "edit" marker: a 40 % black shadow offset
                                // by half a dp behind a translucent-white (55 %
                                // opacity) pencil so it reads against any photo.
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.BottomEnd)
                                        .padding(end = 6.dp, bottom = 5.dp),
                                ) {
                                    // The shadow icon is emitted first so the white pencil that
                                    // follows draws on top of it. The half-dp offset moves only
                                    // the shadow.
                                    Icon(
                                        imageVector = Icons.Default.Edit,
                                        contentDescription = null,
                                        tint = Color.Black.copy(alpha = 0.40f),
                                        modifier = Modifier
                                            .size(16.dp)
                                            .offset(x = 0.5.dp, y = 0.5.dp),
                                    )
                                    // This icon has no offset, so it stays at the Box's bottom-end
                                    // corner, 6 dp from the end and 5 dp from the bottom.
                                    Icon(
                                        imageVector = Icons.Default.Edit,
                                        contentDescription = null,
                                        tint = Color.White.copy(alpha = 0.55f),
                                        modifier = Modifier.size(16.dp),
                                    )
                                }
                            }
                        }
                        // The text column has weight(1f), so it takes all width left after the 64
                        // dp avatar and this spacer. That pushes the optional preview button to
                        // the row's end without wrapping.
                        Spacer(Modifier.width(SponicaSpacing.step4))
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // If displayName trims to empty, the name is built from first and last
                            // name, e.g. "" + "Ana" + "Lee" gives "Ana Lee". With all three empty
                            // the title is an empty Text, unlike the preview button, which adds a
                            // further fallback.
                            val name = form.value.displayName.trim().ifEmpty {
                                "${form.value.firstName} ${form.value.lastName}".trim()
                            }
                            Text(name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                            // Public district — the eye toggles whether
                            // members may see it. When hidden the district
                            // is dimmed and an "only you can see" caption
                            // shows.
                            val district = ProfileHeadline.publicDistrict(form.value.locationBase)
                            // When no public district is derived, the whole row is skipped,
                            // including the eye toggle and the hidden caption, so visibility can
                            // only be changed while a district exists.
                            if (district.isNotEmpty()) {
                                // The onClick below captures this value from composition. Its next
                                // state is the inverse of what is currently drawn, e.g. shown =
                                // true writes false.
                                val shown = form.value.showDistrictToMembers
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(
                                        Icons.Filled.LocationOn,
                                        contentDescription = null,
                                        modifier = Modifier.size(SponicaIconSize.small),
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                    Text(
                                        text = district,
                                        modifier = Modifier.padding(start = SponicaSpacing.step1),
                                        color = if (shown) MaterialTheme.colorScheme.onSurface
                                        else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                    // The copy replaces the whole form value, so this write
                                    // triggers recomposition of everything that reads form. The
                                    // profileVisibility map is changed only when the form reports
                                    // that visibility is supported; otherwise it is passed through
                                    // unchanged.
                                    IconButton(
                                        onClick = {
                                            val next = !shown
                                            form.value = form.value.copy(
                                                showDistrictToMembers = next,
                                                profileVisibility = if (form.value.profileVisibilitySupported) {
                                                    // Adding a pair replaces any existing "district"
                                                    // entry, so repeated taps flip the one key rather
                                                    // than piling up entries.
                                                    form.value.profileVisibility + ("district" to next)
                                                } else form.value.profileVisibility,
                                            )
                                        },
                                        modifier = Modifier
                                            .size(SponicaSpacing.step8)
                                            .testTag("profile.district.eye"),
                                    ) {
                                        // The icon's look and label come from the same captured
                                        // shown value that the click inverts, so the icon and the
                                        // action always agree.
                                        DistrictEyeContent(showDistrictToMembers = shown, copyStrings = copyStrings)
                                    }
                                }
                                // The caption shows only while the district is hidden, directly
                                // under the district row.
                                if (!shown) {
                                    Text(
                                        copyText(copyStrings, "mobile.profile.district.hidden_note", "Only you can see your district"),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                            // Headline built from the job title, the daily
                            // activity values and the work-area label of the
                            // profile overview.
                            val attrs = profileOverview.value?.attributes.orEmpty()
                            // With no overview loaded, attrs is empty, so workAttr and the
                            // daily-activity values are missing and the headline is built from the
                            // job title alone.
                            val workAttr = attrs.firstOrNull { it.id == "dgx_work_area" }
                            // Takes the first value that is non-blank and not "other", e.g. ["",
                            // "other", "veg"] gives "veg". If the only value is "other", fieldCode
                            // is null and growing stays null.
                            val fieldCode = workAttr?.values?.firstOrNull { it.isNotBlank() && it != "other" }
                            // The quick-pick option whose value equals fieldCode supplies the copy
                            // key and English label. When none matches, both fall back below.
                            val fieldOption = workAttr?.quick_pick?.options?.firstOrNull { it.value == fieldCode }
                            // For code "veg" with no matching option, the key becomes
                            // "mobile.acquire.dgx_work_area.veg" and the English fallback is an
                            // empty string.
                            val growing = fieldCode?.let { code ->
                                copyText(
                                    copyStrings,
                                    fieldOption?.copy_key ?: "mobile.acquire.dgx_work_area.$code",
                                    fieldOption?.label ?: "",
                                )
                            }
                            // The trailing lambda ignores its first argument and passes only the
                            // key and English text on to copyText.
                            val headline = ProfileHeadline.headline(
                                form.value.jobTitle,
                                attrs.firstOrNull { it.id == "dgx_daily_activity" }
                                    ?.values.orEmpty(),
                                growing,
                            ) { _, key, english -> copyText(copyStrings, key, english) }
                            // A blank headline emits nothing, so the intro sits directly under the
                            // name or district instead of under an empty line.
                            if (headline.isNotBlank()) {
                                Text(
                                    headline,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                            // About-You blurb under the headline, capped at
                            // three lines; a prompt shows when it is empty.
                            val intro = form.value.bio.trim().ifEmpty {
                                // An empty or whitespace-only bio is replaced by the prompt in the
                                // same dimmed style, so the line never disappears.
                                copyText(copyStrings, "mobile.profile.card.intro_prompt", "A line or two about you")
                            }
                            // maxLines caps a long bio at three lines. No overflow is given, so
                            // Text's default clipping applies.
                            Text(
                                intro,
                                modifier = Modifier.padding(top = SponicaSpacing.denseGap),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 3,
                            )
                            // Opens the People Editor at its intro section.
                            TextButton(
                                onClick = {
                                    clearEditorRun(editorRunIds, editorRunIndex, peopleEditorId, editorDraft)
                                    peopleEditorId.value = "intro"
                                    aboutExpanded.value = true
                                },
                                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
                                modifier = Modifier.heightIn(min = 0.dp),
                            ) {
                                // In this button's click, clearEditorRun runs before
                                // peopleEditorId is set to "intro". Whatever it does to that
                                // holder therefore cannot undo the selection, and aboutExpanded is
                                // then opened to show it.
                                androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                                    Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.size(16.dp))
                                    Spacer(Modifier.width(4.dp))
                                    Text(copyText(copyStrings, "mobile.profile.card.open_intro", "Intro guide"))
                                }
                            }
                        }

                        // Preview trigger, shown when a profile user id is known.
                        val viewerId = profileUserId.value
                        // The id is copied to a local so the click lambda below keeps the
                        // non-blank value that passed this check.
                        if (!viewerId.isNullOrBlank()) {
                            // The name falls back in three steps: trimmed displayName, then "first
                            // last" trimmed, then the member fallback copy. For example, with all
                            // names empty the target receives the "Member" text. The photo passed
                            // may be null.
                            TextButton(
                                onClick = {
                                    val name = form.value.displayName.trim()
                                        .ifEmpty { "${form.value.firstName} ${form.value.lastName}".trim() }
                                        .ifEmpty { copyText(copyStrings, "mobile.host_profile.member_fallback", "Member") }
                                    hostProfileTarget.value = HostProfileTarget(viewerId, name, displayedPhoto.value)
                                },
                            ) {
                                androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
                                    // A 14 dp icon with labelMedium text keeps this trailing
                                    // button smaller than the 16 dp intro-guide button.
                                    Icon(Icons.Default.Person, contentDescription = null, modifier = Modifier.size(14.dp))
                                    Spacer(Modifier.width(4.dp))
                                    Text(
                                        copyText(copyStrings, "mobile.profile.preview_button", "Preview card"),
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                }
                            }
                        }
                    }

    }
}
