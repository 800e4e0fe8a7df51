/*
 * Picks the text a message bubble shows when a translation may exist, and decides whether a
 * show-original toggle is worth offering. Known moderation placeholder bodies are replaced with
 * friendlier copy and never offer an original.
 */
package com.peldanor.sponic.ui.screens

internal object MessageTranslationDisplay {
    private val moderationPlaceholderBodies =
        mapOf(
            "{Image receipt stopped by Gemini moderation}" to
                "Your photo is being reviewed before it can be sent.",
            "{Image approved after moderation review and sent}" to
                "Photo approved after review.",
        )

    private fun moderationPlaceholderCopy(body: String): String? =
        moderationPlaceholderBodies[body.trim()]

    fun canShowOriginal(
        translated: Boolean,
        body: String,
        displayBody: String?,
    ): Boolean {
        if (!translated) return false
        val original = body.trim()
        if (original.isEmpty()) return false
        if (moderationPlaceholderCopy(original) != null) return false
        val display = displayBody?.trim().orEmpty()
        // The original is offered only when the trimmed translation is non-empty and differs from
        // the trimmed body, because identical text would make the toggle do nothing.
        return display.isNotEmpty() && display != original
    }

    fun visibleBody(
        body: String,
        displayBody: String?,
        translated: Boolean,
        showOriginal: Boolean,
    ): String {
        val original = body
        val placeholderCopy = moderationPlaceholderCopy(original)
        // The fallback runs from a non-blank displayBody to placeholder copy to the raw body. For
        // example, displayBody " " with a placeholder body yields the friendlier copy.
        val display = displayBody?.takeIf { it.isNotBlank() } ?: placeholderCopy ?: body

        if (!translated) {
            return display.ifBlank { original }
        }
        if (placeholderCopy != null) {
            return if (display.isNotBlank()) display else placeholderCopy
        }

        return if (showOriginal) {
            original.ifBlank { display }
        } else {
            display.ifBlank { original }
        }
    }
}
