/*
 * Tracks a save action: idle, in progress, saved, or failed.
 */
package com.peldanor.sponic.ui.screens

// Progress of a save action.
internal enum class SaveState {
    Idle,
    Saving,
    Saved,
    Error,
}
