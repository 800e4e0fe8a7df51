package com.peldanor.sponic.ui.components

/**
 * One run in a preview string: plain text or a detected URL segment.
 * [text] is the full matched URL when [isLink] is true (for open-in-browser).
 * [display] is compact label for rendering (same as [text] for plain segments).
 */
data class PreviewSegment(
    val text: String,
    val display: String,
    val isLink: Boolean,
)
