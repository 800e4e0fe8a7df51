/*
 * Holds at most one pending draft for the whole process, and every read clears it whether or not
 * the kind matches.
 */
package com.peldanor.sponic.ui.screens

/**
 * One-shot prefill handoff into a newly opened chat. The draft is only handed
 * out once, and only to a consumer asking for the same kind it was stored with.
 */
object FernPrefillDraft {
    @Volatile private var kind: String? = null
    @Volatile private var draft: String? = null

    fun store(kind: String, draft: String) {
        this.kind = kind
        // The text is trimmed and capped at 1000 characters, and blank input is stored as null.
        this.draft = draft.trim().take(1000).ifBlank { null }
    }

    fun consume(expectedKind: String): String? {
        val k = kind
        val d = draft
        // Clearing happens before the kind check, so a mismatched consume discards the draft.
        kind = null
        draft = null
        if (k != expectedKind) return null
        return d?.takeIf { it.isNotBlank() }
    }
}
