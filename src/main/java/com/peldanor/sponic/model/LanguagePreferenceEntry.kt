/*
 * Holds a language with an optional level, and label shows the language alone when level is blank.
 */
package com.peldanor.sponic.model

data class LanguagePreferenceEntry(
    val language: String,
    val level: String? = null,
) {
    val label: String
        get() = when {
            level.isNullOrBlank() -> language
            else -> "$language \u00b7 $level"
        }
}
