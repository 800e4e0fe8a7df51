/*
 * Lists the eight orb states that the pacing maps are keyed on.
 */
package com.peldanor.sponic.ui.components

/**
 * Canonical FernOrb states.
 */
enum class FernOrbState {
    Idle,
    Connecting,
    Listening,
    Thinking,
    Speaking,
    Searching,
    Working,
    Stalled,
}
