/*
 * Describes a snackbar with two buttons. The host's action result reports the primary button,
 * while the second button runs its own callback.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarVisuals

/**
 * SnackbarVisuals carrying a primary action (the host's `actionLabel` → the returned
 * result) plus a second [secondaryLabel] that fires [onSecondary].
 */
private class TwoActionVisuals(
    override val message: String,
    override val actionLabel: String,
    val secondaryLabel: String,
    val onSecondary: () -> Unit,
) : SnackbarVisuals {
    /**
     * No close icon is shown, and the duration is Long rather than the default.
     */
    override val withDismissAction = false
    override val duration = SnackbarDuration.Long
}
