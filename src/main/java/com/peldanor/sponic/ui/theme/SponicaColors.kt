/*
 * Names the text and status colours that screens use by role rather than by palette slot. Each
 * value is read from the current MaterialTheme colour scheme, so it follows the light or dark
 * scheme and any runtime brand colours that SponicTheme layered over it.
 */
package com.peldanor.sponic.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Role colours for text and status. The getters are composable because they read the theme, so
 * they can be used only inside composition.
 */
object SponicaColors {
    /** Main text colour: onBackground. */
    val TextPrimary: Color
        @Composable get() = MaterialTheme.colorScheme.onBackground

    /** Secondary and supporting text: onSurfaceVariant. */
    val TextSecondary: Color
        @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

    /** Errors and warnings: the scheme's error colour. */
    val Danger: Color
        @Composable get() = MaterialTheme.colorScheme.error
}
