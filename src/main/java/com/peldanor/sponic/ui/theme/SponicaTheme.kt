/*
 * Exposes the Sponica aurora scheme through a composable getter that reads LocalSponicaAurora.
 */
package com.peldanor.sponic.ui.theme

import androidx.compose.runtime.Composable

object SponicaTheme {
    /** Extended Sponica brand tokens, such as the aurora wash. */
    val aurora: SponicaAuroraScheme
        @Composable get() = LocalSponicaAurora.current
}
