/*
 * Adds press and busy feedback to Compose buttons whose click handler is a suspend function.
 * sponicaPressScale turns the pressed state of an interaction source into an animated scale and
 * alpha on a graphics layer. SponicaBusyAction (SponicaBusyAction.kt) runs the suspend action, drops
 * repeat taps, and sets a Compose-observable busy flag once the action outlasts a short reveal delay.
 * The async button wrappers remember one busy action per call site and route clicks to trigger.
 * While busy they dim and desaturate the button and provide the flag through
 * LocalSponicaActionBusy, so SponicaBusyText inside the content adds the ellipsis.
 */
package com.peldanor.sponic.ui.components

import android.provider.Settings
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shared press and busy feedback for tappable surfaces.
 *
 * [sponicaPressScale] adds a uniform scale + alpha dip to an interactive
 * surface by reading `collectIsPressedAsState()` from the tap's own
 * [MutableInteractionSource].
 */

private val feedbackAnimation = tween<Float>(durationMillis = 90)

/**
 * Scales the tap target & fades it to 88% while the user is pressing it.
 * Pair [interactionSource] with the one you pass to `clickable` /
 * `Button(interactionSource = ...)` so the spec knows which touch
 * state to observe.
 */
@Composable
fun Modifier.sponicaPressScale(
    interactionSource: MutableInteractionSource,
): Modifier {
    // pressed is true only while this source reports an active press, so the button must be given
    // the same source instance.
    val pressed by interactionSource.collectIsPressedAsState()
    // An animator duration scale of 0 is treated as "reduce motion": the scale is skipped, the dim stays.
    val context = LocalContext.current
    // The setting is read once per content resolver and defaults to 1 when missing, so a missing
    // setting never counts as reduce motion; a later system change is not re-read while the
    // resolver stays the same.
    val reduceMotion = remember(context.contentResolver) {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }
    // A press with motion on targets 0.97; with reduce motion the target stays 1, while the alpha
    // below still dips.
    val scale by animateFloatAsState(
        targetValue = if (pressed && !reduceMotion) 0.97f else 1f,
        animationSpec = feedbackAnimation,
        label = "sponicaPressScale",
    )
    val alpha by animateFloatAsState(
        targetValue = if (pressed) 0.88f else 1f,
        animationSpec = feedbackAnimation,
        label = "sponicaPressDim",
    )
    // The delegated values are read inside the layer block, so animation frames update the layer's
    // properties.
    return graphicsLayer {
        scaleX = scale
        scaleY = scale
        // this. is needed because the local alpha shadows the layer's own property.
        this.alpha = alpha
    }
}

/** Appends the conventional "…" to [label] while [busy]; a no-op when idle. Single source of truth for the busy suffix. */
fun sponicaBusyLabel(label: String, busy: Boolean): String = if (busy) "${label.trimEnd()}…" else label

/** Creates a [SponicaBusyAction] that always runs the latest [action] without being recreated when it changes. */
@Composable
fun rememberSponicaBusyAction(action: suspend () -> Unit): SponicaBusyAction {
    // The scope is tied to this composition, so leaving it cancels a running action, and the
    // finally block then resets busy.
    val scope = rememberCoroutineScope()
    // Holds the newest onClick lambda on each recomposition without recreating the action object.
    val latestClick = rememberUpdatedState(action)
    // Keyed only on scope, so a new onClick lambda neither recreates the object nor resets an
    // in-flight busy flag.
    return remember(scope) { SponicaBusyAction(scope, { latestClick.value }, revealDelayMs = 150) }
}

/** Dims and desaturates the receiver while [busy]. */
@Composable
private fun Modifier.sponicaBusyDim(busy: Boolean): Modifier {
    val alpha by animateFloatAsState(
        targetValue = if (busy) 0.6f else 1f,
        animationSpec = feedbackAnimation,
        label = "sponicaBusyAlpha",
    )
    // Desaturate alongside the dim: 1 (full colour) at idle → 0 (greyscale) while busy.
    val saturation by animateFloatAsState(
        targetValue = if (busy) 0f else 1f,
        animationSpec = feedbackAnimation,
        label = "sponicaBusySaturation",
    )
    // Remembered so each draw pass reuses one Paint and one matrix instead of allocating new ones.
    val desaturationPaint = remember { Paint() }
    val saturationMatrix = remember { ColorMatrix() }
    // The layer alpha drops to 0.6 while busy and returns to 1 when idle.
    return graphicsLayer { this.alpha = alpha }.drawWithContent {
        // At full saturation the content is drawn directly, which skips the cost of an offscreen
        // layer.
        if (saturation >= 1f) {
            drawContent()
        } else {
            saturationMatrix.setToSaturation(saturation)
            desaturationPaint.colorFilter = ColorFilter.colorMatrix(saturationMatrix)
            // saveLayer routes the content into an offscreen layer, and restore composites it
            // through the paint's colour filter; a saturation of 0.5 in mid-animation gives a
            // half-grey result.
            drawContext.canvas.saveLayer(size.toRect(), desaturationPaint)
            drawContent()
            drawContext.canvas.restore()
        }
    }
}

/**
 * Plain text that says "…" whenever the enclosing async button ([SponicaAsyncPrimaryButton] etc.) is busy.
 * Outside such a button it shows [text] unchanged. For buttons whose busy state isn't provided through
 * [LocalSponicaActionBusy], use [sponicaBusyLabel] with an explicit flag instead.
 */
@Composable
fun SponicaBusyText(
    text: String,
    modifier: Modifier = Modifier,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    // The suffix comes from `sponicaBusyLabel` and busyness from the enclosing button's context local.
    Text(
        text = sponicaBusyLabel(text, LocalSponicaActionBusy.current),
        modifier = modifier,
        maxLines = maxLines,
        overflow = overflow,
    )
}

/** Ambient "a [rememberSponicaBusyAction] is running" flag — lets [SponicaBusyText] render the busy "…" inside the button. */
val LocalSponicaActionBusy: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/**
 * Wraps SponicaPrimaryButton with the busy guard and busy dim; unlike the outlined and text
 * variants, it does not add sponicaPressScale here.
 */
@Composable
fun SponicaAsyncPrimaryButton(
    onClick: suspend () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = SponicShapes.button,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    val busyAction = rememberSponicaBusyAction(onClick)
    SponicaPrimaryButton(
        onClick = busyAction::trigger,
        modifier = modifier.sponicaBusyDim(busyAction.busy),
        enabled = enabled,
        shape = shape,
        contentPadding = contentPadding,
    ) {
        // Providing the flag inside the content lambda lets SponicaBusyText in the label show the
        // ellipsis without being passed the flag.
        CompositionLocalProvider(LocalSponicaActionBusy provides busyAction.busy) { content() }
    }
}

@Composable
fun SponicaAsyncOutlinedButton(
    onClick: suspend () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = SponicShapes.button,
    content: @Composable RowScope.() -> Unit,
) {
    val busyAction = rememberSponicaBusyAction(onClick)
    // One source is shared by sponicaPressScale and OutlinedButton, so the scale follows this
    // button's own presses.
    val interaction = remember { MutableInteractionSource() }
    OutlinedButton(
        onClick = busyAction::trigger,
        modifier = modifier
            .sponicaPressScale(interaction)
            .sponicaBusyDim(busyAction.busy),
        enabled = enabled,
        shape = shape,
        interactionSource = interaction,
    ) {
        // Same as the primary variant: content reads the busy flag through LocalSponicaActionBusy.
        CompositionLocalProvider(LocalSponicaActionBusy provides busyAction.busy) { content() }
    }
}

@Composable
fun SponicaAsyncTextButton(
    onClick: suspend () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val busyAction = rememberSponicaBusyAction(onClick)
    // As in the outlined variant, the remembered source links the press animation to this
    // TextButton's touches.
    val interaction = remember { MutableInteractionSource() }
    TextButton(
        onClick = busyAction::trigger,
        modifier = modifier
            .sponicaPressScale(interaction)
            .sponicaBusyDim(busyAction.busy),
        enabled = enabled,
        interactionSource = interaction,
    ) {
        CompositionLocalProvider(LocalSponicaActionBusy provides busyAction.busy) { content() }
    }
}
