package com.peldanor.sponic.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Sponica's three control sizes: the height and horizontal padding
 * for small, medium and large controls.
 */
object SponicaControlSize {
    /** Small control height. */
    val SmHeight: Dp = 32.dp

    /** Small control horizontal padding. */
    val SmHPad: Dp = 12.dp

    /** Medium control height. */
    val MdHeight: Dp = 44.dp

    /** Medium control horizontal padding. */
    val MdHPad: Dp = 16.dp

    /** Large control height. */
    val LgHeight: Dp = 52.dp

    /** Large control horizontal padding. */
    val LgHPad: Dp = 24.dp

    /** Lower-case names read by the component and screen code; each repeats the value above (JVM getters renamed to avoid a clash). */
    @get:JvmName("smHeightLower") val smHeight: Dp = SmHeight
    @get:JvmName("smHPadLower") val smHPad: Dp = SmHPad
    @get:JvmName("lgHeightLower") val lgHeight: Dp = LgHeight
}
