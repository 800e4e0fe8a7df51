/*
 * Paints the app's glass-and-glow look with Compose draw-behind modifiers: a drifting backdrop of
 * radial washes, a layered glass card, an accent gradient fill, a primary button built from these,
 * and a ring rim that pulses. All glows go through sponicaGlow, which turns each non-inset shadow
 * layer into a radial gradient that drawBloom stretches to the shape's aspect ratio. Motion comes
 * from rememberDrift, a 0→1 reversing value that stays at 0 when inactive. Colours, gradients and
 * layer lists are read from SponicaTheme.aurora during composition and captured by the draw
 * lambdas, so a theme change takes effect on recomposition.
 */
package com.peldanor.sponic.ui.theme

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.peldanor.sponic.ui.components.sponicaPressScale

// ─────────────────────────────────────────────────────────────────────────
// Aurora glass surfaces — the depth vocabulary.
//
// Glows never use blur — they paint a resolution-independent radial
// gradient; see the helpers below.
// ─────────────────────────────────────────────────────────────────────────

/**
 * Ambient aurora backdrop: the base background plus translucent accent
 * radials. Drift is slow, canvas-only, and holds still under reduce-motion.
 * Apply *behind* all content.
 */
@Composable
fun Modifier.sponicaAuroraBackground(): Modifier {
    val a = SponicaTheme.aurora
    val base = MaterialTheme.colorScheme.background
    // When rememberReduceMotion is true the drift stays at 0, so every wash sits at its theme
    // position.
    val reduceMotion = rememberReduceMotion()
    // Slow 20s drift, reversing — glacial enough to read as ambience.
    val drift by rememberDrift(active = !reduceMotion, durationMs = 20_000)
    // The opaque base is painted first so each translucent wash blends over it rather than over
    // whatever lies behind.
    return drawBehind {
        drawRect(base)
        a.auroraWash.forEach { r ->
            val cx = size.width * (r.centerX + drift * 0.06f)
            // Drift runs 0→1, so a wash moves at most 6% of the width right and 4% of the height
            // down. For example, centerX 0.3 on a 1000 px width swings between 300 and 360 px.
            val cy = size.height * (r.centerY + drift * 0.04f)
            // The larger axis wins, keeping the wash circular. For example, width 1000 with sizeX
            // 0.5 gives 500, and height 2000 with sizeY 0.3 gives 600, so the radius is 600.
            val radius = maxOf(size.width * r.sizeX, size.height * r.sizeY)
            // A zero or negative radius leaves nothing to paint, so that wash is skipped.
            if (radius <= 0f) return@forEach
            // fadeAt is clamped to 0.05..1 so the transparent stop always lies after the solid
            // stop at 0. A fadeAt of 0 becomes 0.05.
            drawCircle(
                brush = Brush.radialGradient(
                    colorStops = arrayOf(0f to r.color, r.fadeAt.coerceIn(0.05f, 1f) to r.color.copy(alpha = 0f)),
                    center = Offset(cx, cy),
                    radius = radius,
                ),
                radius = radius,
                center = Offset(cx, cy),
            )
        }
    }
}

/**
 * Aurora glass card: card glow + tonal fill + an inset top sheen + hairline rim.
 */
@Composable
fun Modifier.sponicaGlassCard(shape: Shape = RoundedCornerShape(18.dp), strong: Boolean = false): Modifier {
    val a = SponicaTheme.aurora
    // surface as an opaque under-fill (glassFill washes onto it) so
    // scrolling content can't bleed through the card.
    val surfaceLow = MaterialTheme.colorScheme.surface
    val fill = if (strong) a.glassFillStrong else a.glassFill
    val density = LocalDensity.current
    val direction = LocalLayoutDirection.current
    // sponicaGlow is chained ahead of this drawBehind, so its bloom paints first and sits under
    // the card body.
    return sponicaGlow(a.elevationCard).drawBehind {
        // The outline is rebuilt from the current size on every draw pass, so the rim follows any
        // resize.
        val outline = shape.createOutline(size, direction, density)
        val rimWidth = 1.dp.toPx()
        // Layer order matters. The opaque surface goes first, then the translucent fill, then the
        // sheen stroke, then the rim.
        drawOutline(outline, surfaceLow)
        drawOutline(outline, fill)
        // Inset sheen: bright hairline across the top edge, fading by mid-card.
        drawOutline(
            outline,
            Brush.verticalGradient(
                *arrayOf(0f to a.glassHighlight, 0.5f to a.glassHighlight.copy(alpha = 0f)),
                startY = 0f,
                endY = size.height,
            ),
            style = Stroke(rimWidth),
        )
        // The hairline is drawn last, at the same 1 dp width as the sheen, so it lies over the
        // sheen. The sheen's gradient spans the full height, with its transparent stop at 0.5, so
        // it is gone by mid-card.
        drawOutline(outline, a.glassHairline, style = Stroke(rimWidth))
    }
}

/** Border twin of [sponicaGlassCard] for cards that must stay on the Card composable. */
@Composable
fun sponicaGlassBorder(): BorderStroke = BorderStroke(1.dp, SponicaTheme.aurora.glassHairline)

/**
 * The CTA recipe: the theme accent gradient, filled under the shape.
 */
@Composable
fun Modifier.sponicaAccentFill(
    shape: Shape = RoundedCornerShape(12.dp),
    gradient: SponicaGradient = SponicaTheme.aurora.gradientAccent,
): Modifier {
    val density = LocalDensity.current
    val direction = LocalLayoutDirection.current
    return drawBehind {
        val outline = shape.createOutline(size, direction, density)
        // The brush is given the size of the current draw pass each time, so it is sized to the
        // laid-out bounds.
        drawOutline(outline, gradient.brush(Size(size.width, size.height)))
    }
}

/**
 * THE sanctioned primary button: gradient-accent fill + primary glow
 * + press scale. Every CTA in the app must use this composable — never
 * build a Button with the gradient recipe by hand. Call sites that need
 * e.g. a tight height override [contentPadding].
 */
@Composable
fun SponicaPrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = RoundedCornerShape(12.dp),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    val a = SponicaTheme.aurora
    val interaction = remember { MutableInteractionSource() }
    // The same interaction source is passed to Button, which emits the press events, and to
    // sponicaPressScale. This keeps the gradient swap and the scale in step.
    val pressed by interaction.collectIsPressedAsState()
    // Glow is chained before the accent fill so the bloom sits under it. When disabled, both are
    // dropped and only the Button's own disabled styling shows.
    Button(
        onClick = onClick,
        modifier = modifier
            .then(if (enabled) Modifier.sponicaGlow(a.glowPrimary) else Modifier)
            .then(
                if (enabled) Modifier.sponicaAccentFill(
                    shape,
                    if (pressed) a.gradientAccentPressed else a.gradientAccent,
                ) else Modifier
            )
            .sponicaPressScale(interaction),
        enabled = enabled,
        shape = shape,
        // The gradient owns the fill; M3 layers stay content-only.
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = a.onGradient,
        ),
        // The default elevation would paste a drop shadow on the canvas; the
        // glow and press-scale carry the polish instead.
        elevation = null,
        contentPadding = contentPadding,
        interactionSource = interaction,
        content = content,
    )
}

/**
 * Voice ring rim: while live, a sweep of the accent gradient with a bloom
 * that pulses (peak while speaking or on the breath's upper half); otherwise
 * a plain hairline ring with no bloom.
 */
@Composable
fun SponicaVoiceRingRim(
    isLive: Boolean,
    modifier: Modifier = Modifier,
    isSpeaking: Boolean = false,
    strokeWidth: Dp = 3.dp,
) {
    val a = SponicaTheme.aurora
    val reduceMotion = rememberReduceMotion()
    // Each sweep takes 1200 ms, and the value reverses at each end. Under reduce motion, or when
    // not live, it stays at 0.
    val breathe by rememberDrift(active = isLive && !reduceMotion, durationMs = 1200)
    val bloom = when {
        !isLive -> emptyList()
        // breathe above 0.5 marks the upper half of each sweep. With motion reduced, the peak
        // shows only while speaking.
        isSpeaking || breathe > 0.5f -> a.glowPulsePeak
        else -> a.glowPulseRest
    }
    // The brush is rebuilt only when the theme's aurora or isLive changes, not on every breathe
    // frame.
    val rim = remember(a, isLive) {
        if (isLive) {
            // Close the sweep with the first stop's colour so the seam at 0°/360° is invisible.
            val stops = a.gradientAccent.stops
            // A stop at 1f is appended that reuses the first stop's colour, so the sweep ends
            // where it began.
            Brush.sweepGradient(*(stops + listOf(1f to stops.first().second)).toTypedArray())
        } else {
            // Two identical stops give a uniform hairline colour all round the ring.
            Brush.sweepGradient(0f to a.glassHairline, 1f to a.glassHairline)
        }
    }
    Canvas(modifier.sponicaGlow(bloom)) {
        val stroke = strokeWidth.toPx()
        // The stroke is centred on the path, so subtracting it keeps the ring inside the bounds.
        // For example, a 100 px box with a 6 px stroke gives radius 47, with the outer edge at 50.
        drawCircle(
            brush = rim,
            radius = (size.minDimension - stroke) / 2f,
            style = Stroke(stroke),
        )
    }
}

// ── Internals ───────────────────────────────────────────────────────────

private fun DrawScope.drawBloom(color: Color, grow: Float, offsetY: Float) {
    // The solid core covers the shape's half-extent; the fade to transparent
    // runs over the extra `grow` px beyond it. The circle is stretched to the
    // shape's aspect ratio around the (offset) centre.
    val halfMinor = size.minDimension / 2f
    val glowRadius = halfMinor + grow
    // For example, a 200×100 box with grow 20 gives halfMinor 50, glowRadius 70 and innerStop
    // ≈0.714. The 0.95 cap keeps a fade band even when grow is tiny.
    val innerStop = (halfMinor / glowRadius).coerceIn(0f, 0.95f)
    val aspectX = (size.width / size.minDimension).coerceAtLeast(1f)
    val aspectY = (size.height / size.minDimension).coerceAtLeast(1f)
    val center = Offset(size.width / 2f, size.height / 2f + offsetY)
    // Scaling by 2×1 about the centre turns that circle into an ellipse with half-extents of 140
    // and 70, while the offset centre stays fixed.
    scale(aspectX, aspectY, center) {
        drawCircle(
            brush = Brush.radialGradient(
                colorStops = arrayOf(innerStop to color, 1f to color.copy(alpha = 0f)),
                center = center,
                radius = glowRadius,
            ),
            radius = glowRadius,
            center = center,
        )
    }
}

internal fun Modifier.sponicaGlow(layers: List<SponicaShadowLayer>): Modifier = drawBehind {
    layers.forEach { layer ->
        if (layer.inset) return@forEach
        // Spread plus half the blur sets how far the fade reaches. For example, spread 4 dp and
        // blur 16 dp give 12 dp.
        val grow = layer.spreadRadiusDp.dp.toPx() + layer.blurRadiusDp.dp.toPx() / 2f
        // A non-positive grow (spread ≤ −blur/2) or an empty size leaves
        // nothing to paint.
        if (grow <= 0f || size.minDimension <= 0f) return@forEach
        // The size check above also keeps drawBloom from dividing by a zero minDimension.
        drawBloom(layer.color, grow, layer.offsetYDp.dp.toPx())
    }
}

/** A 0→1 value reversing every [durationMs]; held at 0 while not [active]. */
@Composable
private fun rememberDrift(active: Boolean, durationMs: Int): State<Float> =
    if (active) {
        // The two branches call different composables. When active flips, the other branch's state
        // is dropped, so a restarted animation begins again from 0.
        rememberInfiniteTransition(label = "sponicaDrift").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                tween(durationMillis = durationMs, easing = SponicaMotion.Standard),
                RepeatMode.Reverse,
            ),
            label = "sponicaDriftValue",
        )
    } else {
        // This state is never written, so it holds 0 for as long as the branch stays inactive.
        remember { mutableFloatStateOf(0f) }
    }
