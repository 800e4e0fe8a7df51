/*
 * Caches server-sent copy maps in SharedPreferences per language and merges them over
 * CopyDefaults. Locales reduce to a lowercase language code, so "pl-PL" and "pl_PL" share "pl".
 * saveMobileStrings writes the sanitized map under a per-language key and deletes the single
 * legacy key. loadMobileStrings reads the per-language key, or the legacy key when the saved
 * user_lang matches, and returns defaults when nothing is found or parses. Merging lays stored
 * values over the defaults after dropping a stale block-confirm body.
 */
package com.peldanor.sponic.model

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

internal object CopyRegistryStore {
    private const val KEY_MOBILE_STRINGS = "copy_registry_mobile_strings"
    private val gson = Gson()
    private val mapType = object : TypeToken<Map<String, String>>() {}.type
    /**
     * Stored block-confirm bodies that merging discards, so the CopyDefaults value, if any, is
     * used instead.
     */
    private val staleBlockConfirmBody = setOf(
        "We'll send a report to the Kivo team.",
        "Wyślemy zgłoszenie do zespołu Kivo.",
    )

    fun mergeMobileStrings(locale: String, strings: Map<String, String>): Map<String, String> {
        val normalizedLocale = locale.normalizeLocale()
        return CopyDefaults.strings(normalizedLocale) + strings.sanitizeMobileStrings(normalizedLocale)
            .filterNot { (key, value) ->
                key == "mobile.host_profile.block.confirm_body" && value.trim() in staleBlockConfirmBody
            }
    }

    fun loadMobileStrings(prefs: SharedPreferences, locale: String): Map<String, String> {
        val normalizedLocale = locale.normalizeLocale()
        val defaults = CopyDefaults.strings(normalizedLocale)
        val raw = prefs.getString(normalizedLocale.localeKey(), null)
            ?: prefs.legacyCacheForCurrentLocale(normalizedLocale)
            ?: return defaults
        // JSON that can't be parsed yields the defaults instead of throwing.
        val cached = runCatching { gson.fromJson<Map<String, String>>(raw, mapType) }.getOrNull()
            ?: return defaults
        return mergeMobileStrings(normalizedLocale, cached)
    }

    fun saveMobileStrings(prefs: SharedPreferences, locale: String, strings: Map<String, String>) {
        val normalizedLocale = locale.normalizeLocale()
        prefs.edit()
            .putString(normalizedLocale.localeKey(), gson.toJson(strings.sanitizeMobileStrings(normalizedLocale)))
            .remove(KEY_MOBILE_STRINGS)
            .apply()
    }

    /**
     * For example, "pl-PL" is stored under copy_registry_mobile_strings_pl.
     */
    private fun String.localeKey(): String = "${KEY_MOBILE_STRINGS}_${normalizeLocale()}"

    /**
     * A blank result, for example from "" or "_US", becomes "en".
     */
    private fun String.normalizeLocale(): String =
        substringBefore("-").substringBefore("_").lowercase().ifBlank { "en" }

    // Drops values that merely repeat the English default where a distinct localized default exists.
    private fun Map<String, String>.sanitizeMobileStrings(locale: String): Map<String, String> {
        val normalizedLocale = locale.normalizeLocale()
        if (normalizedLocale == "en") return this
        val localeDefaults = CopyDefaults.strings(normalizedLocale)
        // In pl, a stored value equal to the English default is dropped when the Polish default
        // differs, so the Polish default survives the merge.
        return filterNot { (key, value) ->
            val englishDefault = CopyDefaults.EN_STRINGS[key]?.trim()
            val localeDefault = localeDefaults[key]?.trim()
            englishDefault != null &&
                localeDefault != null &&
                localeDefault != englishDefault &&
                value.trim() == englishDefault
        }
    }

    private fun SharedPreferences.legacyCacheForCurrentLocale(locale: String): String? {
        val savedLocale = getString("user_lang", null)?.normalizeLocale()
        // The unsuffixed legacy cache is read only when user_lang names the same language.
        return takeIf { savedLocale == locale }?.getString(KEY_MOBILE_STRINGS, null)
    }
}
