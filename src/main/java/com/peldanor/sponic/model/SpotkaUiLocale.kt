/*
 * Holds a process-wide UI locale that set() replaces by parsing a language code, falling back to
 * English.
 */
package com.peldanor.sponic.model

import java.util.Locale

/** Process-wide UI locale, defaulting to English. */
object SpotkaUiLocale {
    /**
     * Volatile, so a locale set on one thread is seen by readers of current on other threads.
     */
    @Volatile
    private var value: Locale = Locale.ENGLISH

    /** The active UI locale. */
    val current: Locale get() = value

    fun set(languageCode: String?) {
        value = forLanguageCode(languageCode)
    }

    fun forLanguageCode(languageCode: String?): Locale {
        val tag = languageCode?.trim().orEmpty().ifEmpty { "en" }
        // A malformed tag produces a locale with an empty language, which takeIf rejects so
        // English is used instead.
        return runCatching { Locale.forLanguageTag(tag) }
            .getOrNull()
            ?.takeIf { it.language.isNotEmpty() }
            ?: Locale.ENGLISH
    }
}
