/*
 * Holds the activity, place and headcount facts that a hero post advertises.
 */
package com.peldanor.sponic.ui.screens

internal data class HeroEventFacts(
    /** Activity the post is advertising. */
    val activity: String,
    /** Place display string, or empty if none. */
    val place: String,
    /** Intended headcount. */
    val headcount: Int,
)
