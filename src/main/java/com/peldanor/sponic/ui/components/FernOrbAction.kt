/*
 * Enumerates two action kinds, Searching and Working, for the Fern orb.
 */
package com.peldanor.sponic.ui.components

enum class FernOrbAction {
    Searching,
    Working,
}
