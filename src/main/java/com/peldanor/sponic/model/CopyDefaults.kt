/*
 * The built-in copy that CopyRegistryStore lays server strings over: the reviewed English and
 * Polish tables of ReviewedCopy. A language with no table of its own gets the English defaults;
 * Polish keeps an English value only for a key its own table lacks.
 */
package com.peldanor.sponic.model

internal object CopyDefaults {
    /** English defaults, also the base for every other language. */
    val EN_STRINGS: Map<String, String> = ReviewedCopy.EN

    /** Polish defaults, keyed like [EN_STRINGS]. */
    val PL_STRINGS: Map<String, String> = ReviewedCopy.PL

    /** Defaults for a normalized language code such as "pl" or "en". */
    fun strings(locale: String): Map<String, String> = when (locale) {
        "pl" -> EN_STRINGS + PL_STRINGS
        else -> EN_STRINGS
    }
}
