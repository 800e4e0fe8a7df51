/*
 * Shared Compose pieces that onboarding wizard steps are built from. A step usually places
 * OnboardingCentredSlide inside a height-bounded Column, then adds a heading and an
 * OnboardingRowList of OnboardingChoiceRow children, or chips, the fern portrait and the progress
 * bar. Nothing here holds state: callers own the current selection and pass it in as `selected`,
 * then update it in their `onClick`. Disabled text in both rows and chips is dimmed with the same
 * DISABLED_ALPHA, and all sizes and gaps come from the Sponica theme tokens, so restyling happens
 * there rather than here.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.peldanor.sponic.ui.components.FernFace
import com.peldanor.sponic.ui.components.rememberFernFaceUrl
import com.peldanor.sponic.ui.theme.SponicaControlSize
import com.peldanor.sponic.ui.theme.SponicaIconSize
import com.peldanor.sponic.ui.theme.SponicaSpacing

import kotlin.math.roundToInt

/** Dim factor for disabled onboarding content. */
private const val DISABLED_ALPHA = 0.45f

/** A wizard step's title and optional supporting subtitle, centred. */
@Composable
fun OnboardingHeading(
    title: String,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
) {
    // The spacedBy gap is only placed between children, so a missing subtitle leaves no trailing gap
    // under the title.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // isNullOrBlank smart-casts `subtitle` to a non-null String inside the branch, and a
        // whitespace-only subtitle is skipped rather than drawn as an empty line.
        if (!subtitle.isNullOrBlank()) {
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** A small, centred note in the muted on-surface colour. */
@Composable
fun OnboardingNote(text: String, modifier: Modifier = Modifier) {
    // fillMaxWidth is what lets TextAlign.Center centre the note across the parent; wrapped text
    // would only be placed by the parent's own alignment.
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
    )
}

/**
 * Places a step's body between flexible spacers: weight 1 above the body,
 * weight 2 below, so the body sits above the vertical centre.
 */
@Composable
fun ColumnScope.OnboardingCentredSlide(content: @Composable ColumnScope.() -> Unit) {
    // The 1:2 weights split the Column's leftover height. For example, 300dp spare gives 100dp
    // above the body and 200dp below it. This needs a parent Column with a bounded height for the
    // weights to have space to share.
    Spacer(Modifier.weight(1f))
    // The body's children get the large step6 gap between them, and step4 vertical padding keeps
    // them clear of the spacers.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = SponicaSpacing.step4),
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step6),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
    Spacer(Modifier.weight(2f))
}

/**
 * A full-width column of choice rows with compact gaps between them.
 *
 * @param content the [OnboardingChoiceRow] children.
 */
@Composable
fun OnboardingRowList(content: @Composable ColumnScope.() -> Unit) {
    // Start alignment hardly matters for choice rows, because each row fills the width itself.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * One full-width choice row. Selection is carried by the colour pair: the
 * selected row is the solid `primary` surface and the unselected rows the
 * lighter `primaryContainer` surface, each with its matching on-colour.
 * The trailing check mark reinforces the selection without relying on colour.
 *
 * @param label the choice's display label.
 * @param selected whether this row is the current selection.
 * @param enabled whether the row is interactive.
 * @param testTag stable test hook applied to the row.
 * @param onClick invoked on tap.
 * @param leading an optional leading glyph.
 */
@Composable
fun OnboardingChoiceRow(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    testTag: String,
    onClick: () -> Unit,
    leading: String? = null,
) {
    val shape = RoundedCornerShape(12.dp)
    // Container and content colours are chosen as a pair, so text and the check icon always
    // contrast with the row's background.
    val container = if (selected) MaterialTheme.colorScheme.primary
    else MaterialTheme.colorScheme.primaryContainer
    val content = if (selected) MaterialTheme.colorScheme.onPrimary
    else MaterialTheme.colorScheme.onPrimaryContainer
    // Modifier order matters here. clip comes before background so the fill is rounded, and before
    // clickable so the ripple stays inside the shape. padding comes last so the whole padded area
    // is tappable. A disabled row keeps its container colour and ignores taps; only the label
    // dims.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = SponicaControlSize.lgHeight)
            .testTag(testTag)
            .semantics { this.selected = selected }
            .clip(shape)
            .background(container)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = SponicaSpacing.step4, vertical = SponicaSpacing.step3),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer is emitted only together with the leading glyph, so rows without one start
        // the label flush at the padding.
        if (leading != null) {
            Text(
                text = leading,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.width(SponicaSpacing.step3))
        }
        // weight(1f) lets long labels wrap inside the remaining space while the check mark stays
        // pinned at the trailing edge.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold,
            color = if (enabled) content else content.copy(alpha = DISABLED_ALPHA),
        )
        if (selected) {
            // contentDescription is null because the row's `selected` semantics already report the
            // state to accessibility services.
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                tint = content,
                modifier = Modifier.size(SponicaIconSize.small),
            )
        }
    }
}

/**
 * A fully rounded onboarding chip. With [onClick] null the chip is static:
 * no click handling, no selection semantics and no minimum touch size.
 *
 * @param label the chip's display label.
 * @param selected whether the chip is the current selection.
 * @param modifier layout modifier.
 * @param enabled whether the chip is clickable; disabled chips draw dimmed text.
 * @param outlined render a transparent chip with an outline border and no check mark.
 * @param quiet use a faint error-tinted container instead of the primary container.
 * @param onClick invoked on tap; null makes a static chip.
 */
@Composable
fun OnboardingChip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    outlined: Boolean = false,
    quiet: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    // Branch order sets priority: outlined beats selected, which beats quiet. For example,
    // selected=true with quiet=true gives the primary container, and outlined=true with
    // selected=true gives a transparent chip.
    val container = when {
        outlined -> Color.Transparent
        selected -> MaterialTheme.colorScheme.primary
        quiet -> MaterialTheme.colorScheme.error.copy(alpha = 0.12f)
        else -> MaterialTheme.colorScheme.primaryContainer
    }
    val content = when {
        outlined -> MaterialTheme.colorScheme.onSurfaceVariant
        selected -> MaterialTheme.colorScheme.onPrimary
        quiet -> MaterialTheme.colorScheme.onSurface
        else -> MaterialTheme.colorScheme.onPrimaryContainer
    }
    // Static chips expose no selection state to accessibility, matching their lack of click
    // handling.
    val semanticsModifier = if (onClick == null) Modifier
    else Modifier.semantics { this.selected = selected }
    // minimumInteractiveComponentSize is applied first and only for clickable chips, so their
    // touch target can exceed the smHeight visual height. The border is drawn after the clipped
    // background, so it follows the same circle shape.
    Row(
        modifier = modifier
            .then(if (onClick == null) Modifier else Modifier.minimumInteractiveComponentSize())
            .heightIn(min = SponicaControlSize.smHeight)
            .then(semanticsModifier)
            .clip(CircleShape)
            .background(container)
            .then(
                if (outlined) Modifier.border(1.dp, MaterialTheme.colorScheme.outlineVariant, CircleShape)
                else Modifier,
            )
            .then(if (onClick == null) Modifier else Modifier.clickable(enabled = enabled, onClick = onClick))
            .padding(horizontal = SponicaControlSize.smHPad),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.denseGap),
    ) {
        // Outlined chips never show the check, even when selected, which matches their outlined
        // branch winning the colour choice above.
        if (selected && !outlined) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                tint = content,
                modifier = Modifier.size(SponicaIconSize.small),
            )
        }
        // `enabled` dims the text independently of `onClick`, so a static chip can still be drawn
        // dimmed.
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            fontWeight = FontWeight.SemiBold,
            color = if (enabled) content else content.copy(alpha = DISABLED_ALPHA),
        )
    }
}

/**
 * The fern face portrait with a primary-coloured pill badge beneath it,
 * outlined in the background colour. The group is read out as [description]
 * only.
 */
@Composable
fun FernPortraitWithBadge(badge: String, description: String) {
    // clearAndSetSemantics replaces the semantics of the face and the badge text, so screen
    // readers announce only `description` for the whole group.
    Column(
        modifier = Modifier.clearAndSetSemantics { contentDescription = description },
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val animationUrl = rememberFernFaceUrl()
        FernFace(
            url = animationUrl,
            modifier = Modifier.size(128.dp),
        )
        // The border uses the background colour, so the pill appears cut out from its
        // surroundings. maxLines = 1 keeps the pill on a single line.
        Text(
            text = badge,
            modifier = Modifier
                .background(MaterialTheme.colorScheme.primary, CircleShape)
                .border(2.dp, MaterialTheme.colorScheme.background, CircleShape)
                .padding(horizontal = SponicaSpacing.step2, vertical = SponicaSpacing.step1),
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onPrimary,
            maxLines = 1,
        )
    }
}

/**
 * The onboarding progress bar: primary over primaryContainer, round caps, and
 * the rounded percent as its content description.
 *
 * @param percent progress from 0 to 100.
 * @param modifier layout modifier.
 */
@Composable
fun OnboardingProgressBar(percent: Float, modifier: Modifier = Modifier) {
    // `percent` is divided by 100 for the indicator's 0–1 progress, while the description uses the
    // rounded percent. For example, 42.6 draws 0.426 of the bar and is announced as "43". Hairline
    // gapSize and the empty drawStopIndicator remove the gap and the end dot, so the bar reads as
    // one continuous pill. clip(CircleShape) rounds the track's ends.
    LinearProgressIndicator(
        progress = { percent / 100f },
        modifier = modifier
            .fillMaxWidth()
            .height(SponicaSpacing.step1)
            .testTag("onboarding.progress")
            .semantics { contentDescription = percent.roundToInt().toString() }
            .clip(CircleShape),
        color = MaterialTheme.colorScheme.primary,
        trackColor = MaterialTheme.colorScheme.primaryContainer,
        strokeCap = StrokeCap.Round,
        gapSize = Dp.Hairline,
        drawStopIndicator = {},
    )
}
