/*
 * Turns a language code or name from a profile into the text shown to the viewer. Codes such as
 * "en" or "pl" are named in the current UI locale, with a copy-table override per code; anything
 * else, such as a name the server already spelled out, is shown as given.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.model.SpotkaUiLocale
import com.peldanor.sponic.model.copyText
import java.util.Locale

/**
 * Only two or three ASCII letters count as a code: "en" becomes "English" under an English UI,
 * while "English" or "Thai" comes back trimmed and unchanged. A code the locale cannot name is
 * shown as the code itself.
 */
internal fun languageDisplayLabel(copyStrings: Map<String, String>, value: String): String {
    val raw = value.trim()
    if (!raw.matches(Regex("^[A-Za-z]{2,3}$"))) return raw
    val code = raw.lowercase()
    val localName = Locale.forLanguageTag(code)
        .getDisplayLanguage(SpotkaUiLocale.current)
        .takeIf { it.isNotBlank() && !it.equals(code, ignoreCase = true) }
        ?.replaceFirstChar { it.titlecase(SpotkaUiLocale.current) }
        ?: raw
    return copyText(copyStrings, "mobile.languages.$code", fallback = localName)
}
