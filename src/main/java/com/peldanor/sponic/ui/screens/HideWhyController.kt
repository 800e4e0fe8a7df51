/*
 * Holds the one card currently showing the reason sheet as Compose state, so assigning target
 * recomposes its readers.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * State for whatever invitation/idea card is currently asking the user
 * "why not?" — null hides the reason sheet, a non-null target means it is
 * visible.
 */
class HideWhyController {
    var target by mutableStateOf<HideWhyTarget?>(null)
}
