/*
 * Picks a display name, using the fallback for blank names or names that contain the listed
 * internal words.
 */
package com.peldanor.sponic.ui.components

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Matches the listed words as whole words, in any case and anywhere in the name, so "Verifier Bob"
 * matches.
 */
private val INTERNAL_ACCOUNT_NAME_RE =
    Regex("""\b(codex|codex\s+verifier|verifier)\b""", RegexOption.IGNORE_CASE)

fun userFacingAccountName(name: String, fallback: String): String {
    val trimmed = name.trim()
    return if (trimmed.isBlank() || INTERNAL_ACCOUNT_NAME_RE.containsMatchIn(trimmed)) {
        fallback
    } else {
        // A name that passes keeps no outer spaces, so "  Ann " gives "Ann".
        trimmed
    }
}
