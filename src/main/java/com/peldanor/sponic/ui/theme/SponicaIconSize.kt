package com.peldanor.sponic.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Icon sizes.
 * Apply with `Modifier.size(SponicaIconSize.Base)` (or use [SponicaIcon]).
 */
object SponicaIconSize {
    /** Small icons – 18dp */
    val Small: Dp = 18.dp

    /** Default icon size – 24dp */
    val Base: Dp = 24.dp

    /** Large icons – 32dp */
    val Large: Dp = 32.dp

    /** Lower-case name read by the component and screen code; repeats [Small] (JVM getter renamed to avoid a clash). */
    @get:JvmName("smallLower") val small: Dp = Small
}
