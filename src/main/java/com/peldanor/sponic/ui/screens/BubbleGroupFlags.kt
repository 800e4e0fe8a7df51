/*
 * Bundles three flags for one bubble: avatar shown, first or last in group.
 */
package com.peldanor.sponic.ui.screens

private data class BubbleGroupFlags(
    val showAvatar: Boolean,
    val isFirstInGroup: Boolean,
    val isLastInGroup: Boolean
)
