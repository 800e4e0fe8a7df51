/*
 * Draws a profile-strength meter in Jetpack Compose: a fern icon that gains leaflets as the
 * percentage rises, a label and value line, a rounded progress track with milestone dots over it,
 * and an optional cue line below. ProfileStrengthVisual clamps the percent once and passes that
 * same value to the fern, the fill animation and every milestone check, so all parts agree. The
 * fern goes through fernLeafletCount, which buckets the percent, and then drawFern, which paints
 * the stem, leaflet pairs and a tip curl scaled to the canvas size. ProfileStrength decides
 * whether anything shows at all and which dots count as reached.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldanor.sponic.ui.theme.SponicaSpacing

/**
 * Sets the height of both the BoxWithConstraints and the track inside it, so the dots, which are
 * centred vertically in that box, sit on the track's midline.
 */
val ProfileStrengthTrackHeight = 7.dp

/**
 * Profile strength shown as a fern glyph, a filled progress rail and milestone dots.
 */
@Composable
fun ProfileStrengthVisual(
    percent: Int,
    label: String,
    valueText: String,
    cueText: String,
    modifier: Modifier = Modifier,
) {
    // Values outside 0..100 are pinned to the ends before any use, so 150 acts as 100 and -5 as 0.
    val clamped = percent.coerceIn(0, 100)
    // When this returns early nothing is composed, so the component takes no space in its parent.
    if (!ProfileStrength.shouldShowProgress(clamped)) return

    val sponicPrimary = MaterialTheme.colorScheme.primary
    // Blank parts are dropped so the spoken text has no stray spaces; label "Profile", value "60%"
    // and an empty cue give "Profile 60%".
    val componentDescription =
        listOf(label, valueText, cueText).filter(String::isNotBlank).joinToString(" ")
    val rail = Brush.horizontalGradient(
        listOf(sponicPrimary, sponicPrimary),
    )
    // On first composition the animation starts at the target, so the fill appears at its value
    // right away; later percent changes slide over 450 ms.
    val fraction by animateFloatAsState(
        targetValue = clamped / 100f,
        animationSpec = tween(450),
        label = "profileStrengthFill",
    )
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    val trackFill = MaterialTheme.colorScheme.surfaceVariant

    Column(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {
                // mergeDescendants makes the whole column one accessibility node, and this joined
                // description is what it announces.
                contentDescription = componentDescription
            },
        verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step1),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
        ) {
            FernGlyph(
                percent = clamped,
                tint = sponicPrimary,
                modifier = Modifier.size(30.dp),
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // The weight lets the value text keep its natural width while the label fills
                    // whatever width remains.
                    Text(
                        text = label.uppercase(),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelSmall,
                        color = onSurfaceVariant.copy(alpha = 0.85f),
                        fontWeight = FontWeight.Bold,
                        fontSize = 10.sp,
                        letterSpacing = 0.6.sp,
                    )
                    Text(
                        text = valueText,
                        style = MaterialTheme.typography.labelLarge,
                        color = sponicPrimary,
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = 13.sp,
                    )
                }

                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(ProfileStrengthTrackHeight),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The track width in dp is what the fill width and every dot offset below are
                    // computed from.
                    val trackWidth = maxWidth
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(ProfileStrengthTrackHeight)
                            .clip(RoundedCornerShape(999.dp))
                            .background(trackFill.copy(alpha = 0.55f))
                            .border(
                                width = 1.dp,
                                color = sponicPrimary.copy(alpha = 0.14f),
                                shape = RoundedCornerShape(999.dp),
                            ),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The fill sits inside the clipped track, so its ends take the pill shape;
                        // at fraction 0.6 on a 200 dp track it is 120 dp wide, and it never drops
                        // below 2 dp.
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .width((trackWidth * fraction).coerceAtLeast(2.dp))
                                .background(rail),
                        )
                    }
                    val dotSize = 3.dp
                    ProfileStrength.MILESTONES.forEach { milestone ->
                        val reached = ProfileStrength.milestoneReached(clamped, milestone)
                        val dotColor = if (reached) {
                            sponicPrimary
                        } else {
                            sponicPrimary.copy(alpha = 0.28f)
                        }
                        // The centre is the milestone's share of the track, e.g. milestone 50 on
                        // 200 dp is 100 dp.
                        val centerX = trackWidth * (milestone / 100f)
                        // The 100 milestone is placed flush with the right edge; other dots are
                        // centred on their mark and kept inside the track. With 200 dp, milestone
                        // 50 lands at 98.5 dp and milestone 0 is pulled from -1.5 dp to 0. The
                        // coerceIn call needs the track to be at least 3 dp wide.
                        val offsetX = when (milestone) {
                            100 -> trackWidth - dotSize
                            else -> (centerX - dotSize / 2).coerceIn(0.dp, trackWidth - dotSize)
                        }
                        // Composed after the track in the same box, each dot is drawn on top of
                        // it, shifted right from the start edge by offsetX.
                        Box(
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .offset(x = offsetX)
                                .size(dotSize)
                                .clip(CircleShape)
                                .background(dotColor)
                                .border(
                                    width = 0.5.dp,
                                    color = Color.White.copy(alpha = 0.55f),
                                    shape = CircleShape,
                                ),
                        )
                    }
                }
            }
        }
        // The cue line is added only when there is text, so a blank cue leaves no gap under the
        // track.
        if (cueText.isNotBlank()) {
            Text(
                text = cueText,
                style = MaterialTheme.typography.bodySmall,
                color = sponicPrimary,
                fontWeight = FontWeight.Normal,
                lineHeight = 16.sp,
            )
        }
    }
}

/**
 * Buckets the percent into quarters with two leaflets each; 60 gives 6 and 100 gives 8.
 */
fun fernLeafletCount(percent: Int): Int = when {
    percent < 25 -> 2
    percent < 50 -> 4
    percent < 75 -> 6
    else -> 8
}

@Composable
private fun FernGlyph(
    percent: Int,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    // The count is taken from the clamped percent, so the icon matches the bar.
    val leaflets = fernLeafletCount(percent)
    Canvas(modifier = modifier) {
        drawFern(leaflets = leaflets, tint = tint)
    }
}

/**
 * Positions along the stem scale with height, while leaflet lengths and widths are fractions of
 * width, so a non-square canvas stretches the stem without changing the leaflet shape.
 */
private fun DrawScope.drawFern(
    leaflets: Int,
    tint: Color,
) {
    val w = size.width
    val h = size.height

    // Curved stem
    val stem = Path().apply {
        // The stem rises from near the bottom centre to 22% of the height, then hooks right to
        // (0.62w, 0.12h).
        moveTo(w * 0.50f, h * 0.88f)
        cubicTo(
            w * 0.48f, h * 0.62f,
            w * 0.47f, h * 0.38f,
            w * 0.50f, h * 0.22f,
        )
        cubicTo(
            w * 0.52f, h * 0.14f,
            w * 0.58f, h * 0.10f,
            w * 0.62f, h * 0.12f,
        )
    }
    drawPath(
        path = stem,
        color = tint,
        style = Stroke(width = w * 0.055f, cap = StrokeCap.Round),
    )

    // Leaflet pairs along the stem; the right leaflet is drawn only while the count allows
    val pairs = listOf(
        0.75f to 0.275f * 0.5f,
        0.625f to 0.25f * 0.5f,
        0.5f to 0.212f * 0.5f,
        0.375f to 0.168f * 0.5f,
    )
    // Rounds up to whole pairs, so 6 leaflets use the first three entries of pairs and 8 use all
    // four.
    val pairCount = (leaflets + 1) / 2
    for (i in 0 until pairCount) {
        // The pairs run from low to high on the stem, each shorter than the one below, so added
        // leaflets build upward.
        val (yFrac, len) = pairs[i]
        val cy = h * yFrac
        val leafLen = len
        val leafWidth = leafLen * 0.34f
        // The left leaflet's centre moves left as the leaflet grows; for the first pair, len
        // 0.1375 puts it at about 0.367w.
        val leftCenter = (0.491f - 0.9f * leafLen) * w
        // The right leaflet's centre is placed slightly closer to its own side, e.g. about 0.626w
        // for the first pair.
        val rightCx = w * (0.85f * leafLen + 0.509f)

        // Each oval is rotated about its own centre, so it tilts without moving; the right leaflet
        // below uses the mirrored angle.
        rotate(degrees = -42f, pivot = Offset(leftCenter, cy)) {
            drawOval(
                color = tint,
                topLeft = Offset(leftCenter - leafLen * w, cy - leafWidth * w),
                size = Size(leafLen * w * 2f, leafWidth * w * 2f),
            )
        }
        // The right leaflet of pair i is the leaflet with index 2i+1 and is drawn only while that
        // index is below the count.
        if (i * 2 + 1 < leaflets) {
            // The right leaflet is raised by 1.9% of the height and scaled to about 95% of the
            // left one, so the pair is not exactly symmetric.
            val rightCy = cy - h * 0.019f
            rotate(degrees = 42f, pivot = Offset(rightCx, rightCy)) {
                drawOval(
                    color = tint,
                    topLeft = Offset(rightCx - leafLen * w * 0.95f, rightCy - leafWidth * w * 0.94f),
                    size = Size(leafLen * w * 1.9f, leafWidth * w * 1.88f),
                )
            }
        }
    }

    // The tip curl starts where the first stem curve ends and appears only from 6 leaflets, which
    // means 50 percent or more.
    if (leaflets >= 6) {
        val tip = Path().apply {
            moveTo(w * 0.50f, h * 0.22f)
            cubicTo(
                w * 0.58f, h * 0.16f,
                w * 0.66f, h * 0.18f,
                w * 0.68f, h * 0.26f,
            )
        }
        drawPath(
            path = tip,
            color = tint,
            style = Stroke(width = w * 0.045f, cap = StrokeCap.Round),
        )
    }
}
