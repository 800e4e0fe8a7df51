/*
 * Gives animation durations, easing curves and tween or repeating specs built on the design
 * tokens, each able to collapse under a reduce-motion flag. rememberReduceMotion reads that flag
 * from the system animator duration scale, and callers pass it into the spec builders.
 */
package com.peldanor.sponic.ui.theme

import android.provider.Settings
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Motion utilities built on the design tokens.
 * Use these to build specs/keyframes in Compose.
 */
object SponicaMotion {
    const val FAST_MS: Int = 180
    const val BASE_MS: Int = 320
    const val SLOW_MS: Int = 450
    const val DRIFT_MS: Int = 20_000 // 20s slow drift

    val Standard: Easing = SponicaDesignTokens.EasingStandard
    val Decelerate: Easing = SponicaDesignTokens.EasingDecelerate

    /**
     * Reduced motion gives 1 ms rather than 0, so fast(true) is a near-instant tween.
     */
    fun duration(ms: Int, reduceMotion: Boolean): Int = if (reduceMotion) 1 else ms

    fun <T> fast(reduceMotion: Boolean = false): AnimationSpec<T> =
        tween(durationMillis = duration(FAST_MS, reduceMotion), easing = Standard)

    fun <T> base(reduceMotion: Boolean = false): AnimationSpec<T> =
        tween(durationMillis = duration(BASE_MS, reduceMotion), easing = Standard)

    fun <T> slow(reduceMotion: Boolean = false): AnimationSpec<T> =
        tween(durationMillis = duration(SLOW_MS, reduceMotion), easing = Decelerate)

    /**
     * Returns null when motion is reduced, so callers must skip the drift. RepeatMode.Reverse
     * plays 20 s forward and 20 s back.
     */
    fun <T> driftOrNull(reduceMotion: Boolean): AnimationSpec<T>? =
        if (reduceMotion) null else infiniteRepeatable(
            animation = tween(durationMillis = DRIFT_MS, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        )
}

@Composable
fun rememberReduceMotion(): Boolean {
    val ctx = LocalContext.current
    // Keyed on the context, so a setting change made while the same context stays in use is not
    // picked up.
    return remember(ctx) {
        try {
            val scale = Settings.Global.getFloat(
                ctx.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f
            )
            // Only an exact 0 counts as reduced. A scale of 0.5 still returns false.
            scale == 0f
        } catch (_: Throwable) {
            // Any failure while reading the setting is treated as motion allowed.
            false
        }
    }
}
