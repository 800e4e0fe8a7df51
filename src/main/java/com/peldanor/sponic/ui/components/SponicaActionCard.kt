/*
 * Renders a tappable Material3 card showing a leading avatar or icon, a title, an optional
 * description and optional caller-supplied slots, plus the circular member avatar it uses.
 * SponicaActionCard works out colors, the muted state and the layout branch, then passes the
 * leading slot to ActionCardLeading and the description to ActionCardDescription. MemberAvatar
 * loads an image with Coil and keeps the last successfully loaded painter in remembered state, so
 * a reload of the same URL does not flash a placeholder. When no image can be shown,
 * AvatarInitials draws initials taken from the name.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import com.peldanor.sponic.ui.theme.SponicaSpacing
import com.peldanor.sponic.ui.theme.sponicaGlassCard

/** Default member avatar size in dp. */
const val SPONICA_ACTION_AVATAR_SIZE_DP = 36

/**
 * Avatar size in dp for fern lead cards.
 */
const val SPONICA_FERN_LEAD_AVATAR_SIZE_DP = 56

/**
 * Glass action card.
 *
 * Two layout modes:
 * - **Row layout** (default): icon/avatar + title + optional description in a horizontal row.
 * - **Lead layout** (pass [supportingContent]): vertical column — header row (avatar + title +
 *   optional [trailingContent]), gap, then [supportingContent], then optional description.
 *
 * [trailingContent] is shown after the title in both layouts.
 */
@Composable
fun SponicaActionCard(
    icon: ImageVector,
    title: String,
    description: String,
    modifier: Modifier = Modifier,
    dimmed: Boolean = false,
    enabled: Boolean = true,
    avatarName: String? = null,
    avatarUrl: String? = null,
    avatarSize: Int = SPONICA_ACTION_AVATAR_SIZE_DP,
    iconTint: Color? = null,
    descriptionMaxLines: Int = Int.MAX_VALUE,
    /** When non-empty, replaces plain [description]. */
    descriptionAnnotated: AnnotatedString? = null,
    /** When set, shown below the header row, above the description. */
    supportingContent: (@Composable () -> Unit)? = null,
    /** Trailing slot after the title. */
    trailingContent: (@Composable () -> Unit)? = null,
    /** Uses the primary container color when the card is not muted. */
    highlighted: Boolean = false,
    onClick: () -> Unit,
) {
    // The same shape goes to the glass modifier and to the Card, so the glass surface and the card
    // outline have matching corners.
    val cardShape = RoundedCornerShape(18.dp)
    // Only the row branch reads this flag, to pick its vertical alignment. Passing avatarSize = 56
    // without supportingContent keeps the row layout but aligns it to the top instead of centering
    // it.
    val useLeadLayout = supportingContent != null || avatarSize > SPONICA_ACTION_AVATAR_SIZE_DP
    val titleColor = when {
        dimmed || !enabled -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
        else -> MaterialTheme.colorScheme.onSurface
    }
    val defaultIconTint = when {
        dimmed || !enabled -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
        else -> MaterialTheme.colorScheme.primary
    }
    // An explicit iconTint wins even for dimmed or disabled cards, so the 0.5 alpha fade applies
    // only to the default tint.
    val resolvedIconTint = iconTint ?: defaultIconTint
    // Matches how ActionCardDescription chooses its text: a non-empty annotated string, or else a
    // non-blank plain description. If both are empty or blank, no description Text or spacer is
    // added.
    val hasSubtitle = descriptionAnnotated?.isNotEmpty() == true || description.isNotBlank()
    // Muted cards skip the glass surface.
    val muted = dimmed || !enabled

    // With enabled = false the Card ignores clicks, and the muted styling applies as well.
    Card(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .then(
                if (!muted) {
                    // Only active cards get the glass surface. This is why their container color
                    // below is transparent unless highlighted.
                    Modifier.sponicaGlassCard(shape = cardShape)
                } else {
                    Modifier
                },
            ),
        enabled = enabled,
        shape = cardShape,
        colors = CardDefaults.cardColors(
            containerColor = when {
                // muted is checked first, so a dimmed or disabled card never shows the highlighted
                // primaryContainer color.
                muted -> MaterialTheme.colorScheme.surfaceVariant
                highlighted -> MaterialTheme.colorScheme.primaryContainer
                else -> Color.Transparent
            },
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = if (muted) 1.dp else 0.dp),
    ) {
        // Any non-null supportingContent selects the column layout, whatever avatarSize is.
        if (supportingContent != null) {
            Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    ActionCardLeading(avatarName, avatarUrl, avatarSize, icon, resolvedIconTint)
                    Spacer(modifier = Modifier.width(SponicaSpacing.step4))
                    // Giving the title weight(1f) makes it take the leftover width, which pushes
                    // trailingContent to the right edge of the header row.
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = titleColor,
                        modifier = Modifier.weight(1f),
                    )
                    if (trailingContent != null) {
                        Spacer(modifier = Modifier.width(SponicaSpacing.step4))
                        trailingContent()
                    }
                }
                // A fixed 10dp gap separates the header row from supportingContent. The
                // description spacer below uses the theme step instead.
                Spacer(modifier = Modifier.height(10.dp))
                supportingContent()
                if (hasSubtitle) {
                    Spacer(modifier = Modifier.height(SponicaSpacing.step2))
                    ActionCardDescription(description, descriptionAnnotated, descriptionMaxLines)
                }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                verticalAlignment = if (useLeadLayout) Alignment.Top else Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                ActionCardLeading(avatarName, avatarUrl, avatarSize, icon, resolvedIconTint)
                Spacer(modifier = Modifier.width(SponicaSpacing.step4))
                // The weighted column fills the space between the leading slot and
                // trailingContent. In this layout the description sits directly under the title
                // with no spacer.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        title,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = titleColor,
                    )
                    if (hasSubtitle) {
                        ActionCardDescription(description, descriptionAnnotated, descriptionMaxLines)
                    }
                }
                if (trailingContent != null) {
                    Spacer(modifier = Modifier.width(SponicaSpacing.step4))
                    trailingContent()
                }
            }
        }
    }
}

@Composable
private fun ActionCardLeading(
    avatarName: String?,
    avatarUrl: String?,
    avatarSize: Int,
    icon: ImageVector,
    iconColor: Color,
) {
    // A non-null avatarName always selects the avatar, even when avatarUrl is null, in which case
    // MemberAvatar shows initials. avatarSize affects only this avatar.
    if (avatarName != null) {
        MemberAvatar(avatarUrl = avatarUrl, name = avatarName, size = avatarSize)
    } else {
        // The fallback icon is always 36dp, whatever avatarSize is passed.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = iconColor,
        )
    }
}

@Composable
private fun ActionCardDescription(
    description: String,
    descriptionAnnotated: AnnotatedString?,
    descriptionMaxLines: Int,
) {
    // An empty annotated string falls through to the plain description, so passing an empty
    // AnnotatedString acts like passing none.
    if (descriptionAnnotated != null && descriptionAnnotated.isNotEmpty()) {
        Text(
            text = descriptionAnnotated,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = descriptionMaxLines,
            overflow = TextOverflow.Ellipsis,
        )
    } else {
        Text(
            text = description,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = descriptionMaxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun MemberAvatar(
    avatarUrl: String?,
    name: String,
    size: Int = SPONICA_ACTION_AVATAR_SIZE_DP,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Whitespace-only or empty URLs become null, so the loader, the SideEffect and the sticky
    // check all treat them as having no image.
    val imageUrlToDisplay = avatarUrl?.trim()?.takeIf { it.isNotEmpty() }
    val density = LocalDensity.current
    // The request size in pixels depends on display density. For example, 36dp at density 2.0
    // gives 72px. The result is kept at least 1.
    val requestSizePx = with(density) { size.dp.roundToPx() }.coerceAtLeast(1)
    // The request is rebuilt only when the trimmed URL or the pixel size changes, so recomposition
    // alone does not start a new load.
    val imageRequest = remember(imageUrlToDisplay, requestSizePx) {
        ImageRequest.Builder(context)
            .data(imageUrlToDisplay)
            .size(requestSizePx)
            .crossfade(false)
            .build()
    }
    val painter = rememberAsyncImagePainter(model = imageRequest)
    // These two values record which URL last loaded successfully and the painter that held it.
    // Only the SideEffect below writes them.
    var lastSuccessUrl by remember { mutableStateOf<String?>(null) }
    var lastSuccessPainter by remember { mutableStateOf<Painter?>(null) }
    val painterState = painter.state

    // SideEffect runs after each committed composition. The state writes here are therefore seen
    // on the next composition, not the current one.
    SideEffect {
        when (imageUrlToDisplay) {
            null -> {
                lastSuccessUrl = null
                lastSuccessPainter = null
            }
            else -> when (painterState) {
                is AsyncImagePainter.State.Success -> {
                    lastSuccessUrl = imageUrlToDisplay
                    lastSuccessPainter = painterState.painter
                }
                is AsyncImagePainter.State.Error -> {
                    // An error clears the stored painter only when it belongs to this same URL. A
                    // painter stored for another URL stays untouched.
                    if (lastSuccessUrl == imageUrlToDisplay) {
                        lastSuccessUrl = null
                        lastSuccessPainter = null
                    }
                }
                else -> {
                    // Keep the last loaded painter while a new load is pending.
                }
            }
        }
    }

    // A success is shown directly. Otherwise the stored painter is reused only if it was loaded
    // for the current URL and the current load has not failed. For example, a new size with the
    // same URL shows the old image while loading. A new URL shows the placeholder instead.
    val shouldShowStickyPainter = run {
        if (painterState is AsyncImagePainter.State.Success) return@run true
        val showSticky = lastSuccessUrl == imageUrlToDisplay && lastSuccessPainter != null
        if (!showSticky) return@run false
        painterState !is AsyncImagePainter.State.Error
    }

    Box(
        modifier = modifier
            .size(size.dp)
            .clip(RoundedCornerShape(50))
            .background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        when {
            // This checks the raw avatarUrl, but isNullOrBlank matches the trimmed-empty test
            // above, so it agrees with imageUrlToDisplay being null.
            avatarUrl.isNullOrBlank() -> {
                AvatarInitials(name)
            }
            shouldShowStickyPainter -> {
                Image(
                    painter = if (painterState is AsyncImagePainter.State.Success) {
                        painter
                    } else {
                        // Not null here: outside Success, shouldShowStickyPainter is true only
                        // when lastSuccessPainter != null.
                        lastSuccessPainter!!
                    },
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // Nothing loaded to show: initials on error, otherwise a placeholder icon.
            else -> {
                if (painterState is AsyncImagePainter.State.Error) {
                    AvatarInitials(name)
                } else {
                    // Padding uses integer division. For example, size 36 gives 7dp on each side.
                    Icon(
                        imageVector = Icons.Default.Person,
                        contentDescription = null,
                        modifier = Modifier.padding((size / 5).dp),
                        tint = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
            }
        }
    }
}

@Composable
private fun AvatarInitials(name: String) {
    Text(
        text = name.initialsOf(),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        fontWeight = FontWeight.Bold,
    )
}

private fun String.initialsOf(): String {
    val parts = trim().split(Regex("\\s+")).filter { it.isNotBlank() }
    // Whitespace runs separate the words, and blank pieces are dropped. For example, "green fern
    // leaf" gives "GF", "fern" gives "F", and a blank name gives "?".
    return when {
        parts.size >= 2 -> "${parts[0].first()}${parts[1].first()}".uppercase()
        parts.size == 1 -> parts[0].take(1).uppercase()
        else -> "?"
    }
}
