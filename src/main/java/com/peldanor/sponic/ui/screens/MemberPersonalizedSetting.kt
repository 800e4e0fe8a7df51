/*
 * Holds the default and the storage key for the personalized-only switch. afterLoad settles the
 * switch when the server value arrives, and savePayload builds the map saved under that key.
 */
package com.peldanor.sponic.ui.screens

/**
 * The personalized-match consent toggle behind the member ranking.
 */
object MemberPersonalizedSetting {
    const val DEFAULT = true

    /** The key the setting is saved under. */
    const val FIELD = "personalized_only"

    /**
     * The switch's state once the server value loads: a tap made while loading wins, and a missing
     * server value falls back to [DEFAULT].
     */
    fun afterLoad(serverValue: Boolean?, current: Boolean, tappedDuringLoad: Boolean): Boolean = when {
        // Checked first so a tap during loading is never undone: server false, current true,
        // tapped gives true.
        tappedDuringLoad -> current
        serverValue != null -> serverValue
        else -> DEFAULT
    }

    /** The payload that saves [value]. */
    fun savePayload(value: Boolean): Map<String, Any> = mapOf(FIELD to value)
}
