/*
 * Turns language preferences that arrive as lists, org.json arrays, JSON text or comma/semicolon
 * text into trimmed LanguagePreferenceEntry values. Every public entry point funnels through
 * parse, so trimming, skipping and de-duplication are the same for each. serialize and encodeLocal
 * pick the flat names-only form unless some entry carries a non-blank level. decodeLocal reverses
 * encodeLocal by parsing its output again.
 */
package com.peldanor.sponic.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * Normalizes language preferences from various shapes:
 * - JSON array of strings: `["English","French"]`
 * - JSON array of objects: `[{"language":"English","level":"C1"}]`
 * - comma or semicolon separated names
 */
object LanguagePreferences {
    /**
     * Order matters: the first key that holds a non-empty value supplies the language.
     */
    private val languageKeys = listOf("language", "lang", "name", "label", "value")
    /**
     * Same first-match rule as languageKeys; when no key matches, the level is null.
     */
    private val levelKeys = listOf("level", "proficiency", "cefr", "skill")

    /** Parses raw input into a list of entries, de-duplicated by language (case-insensitive). */
    fun parse(raw: Any?): List<LanguagePreferenceEntry> {
        // Inputs of any other type become an empty list rather than an error.
        val list: List<Any?> = when (raw) {
            null -> emptyList()
            is List<*> -> raw
            is JSONArray -> (0 until raw.length()).map { raw.opt(it) }
            is String -> {
                val trimmed = raw.trim()
                if (trimmed.isEmpty()) {
                    emptyList()
                } else if (trimmed.startsWith("[")) {
                    // Text that starts with "[" but is not a valid JSON array falls back to
                    // comma/semicolon splitting.
                    try {
                        val arr = JSONArray(trimmed)
                        (0 until arr.length()).map { arr.opt(it) }
                    } catch (_: Exception) {
                        splitList(trimmed)
                    }
                } else {
                    splitList(trimmed)
                }
            }
            else -> emptyList()
        }

        val out = mutableListOf<LanguagePreferenceEntry>()
        // Holds lowercased names, so the first spelling of a language wins, along with its level.
        val seen = mutableSetOf<String>()
        // Unrecognised items and items without a usable language are skipped, not reported.
        for (item in list) {
            val entry = when (item) {
                is LanguagePreferenceEntry -> {
                    item.language.trim().takeIf { it.isNotEmpty() }?.let {
                        LanguagePreferenceEntry(it, item.level?.trim()?.takeIf { lv -> lv.isNotEmpty() })
                    }
                }
                is String -> item.trim().takeIf { it.isNotEmpty() }?.let { LanguagePreferenceEntry(it, null) }
                is Map<*, *> -> entryFromMap(item)
                is JSONObject -> entryFromJson(item)
                else -> null
            } ?: continue
            // Example: "English; french,English" splits into three names, and the loop keeps
            // [English, french].
            val key = entry.language.lowercase()
            if (seen.add(key)) out.add(entry)
        }
        return out
    }

    /**
     * The regex treats both ',' and ';' as separators and drops empty pieces, so "a,,b;" yields
     * [a, b].
     */
    private fun splitList(trimmed: String) = trimmed.split(Regex("[,;]"))
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    /** Language names only. */
    fun names(raw: Any?): List<String> = parse(raw).map { it.language }

    /**
     * Serialized payload:
     * - names only when no levels → List<String>
     * - otherwise List<Map<String, String>> with optional "level"
     */
    fun serialize(raw: Any?): List<Any> {
        val entries = parse(raw)
        // This is true when every level is null or blank, including when there are no entries.
        if (entries.none { !it.level.isNullOrBlank() }) {
            return entries.map { it.language }
        }
        return entries.map { e ->
            if (e.level.isNullOrBlank()) mapOf("language" to e.language)
            else mapOf("language" to e.language, "level" to e.level)
        }
    }

    /** Local storage encoding: comma-separated names, or a JSON array of objects when any level is set. */
    fun encodeLocal(entries: List<LanguagePreferenceEntry>): String {
        // decodeLocal("") parses back to an empty list, so this value round-trips.
        if (entries.isEmpty()) return ""
        if (entries.none { !it.level.isNullOrBlank() }) {
            return entries.joinToString(",") { it.language }
        }
        val arr = JSONArray()
        for (e in entries) {
            val obj = JSONObject().put("language", e.language)
            if (!e.level.isNullOrBlank()) obj.put("level", e.level)
            arr.put(obj)
        }
        return arr.toString()
    }

    /** Reads a locally stored value (CSV or JSON array). */
    fun decodeLocal(raw: String): List<LanguagePreferenceEntry> = parse(raw)

    private fun entryFromMap(map: Map<*, *>): LanguagePreferenceEntry? {
        // Only String values count here; a non-string under "language" is passed over and the next
        // key is tried.
        val language = languageKeys.firstNotNullOfOrNull { key ->
            (map[key] as? String)?.trim()?.takeIf { it.isNotEmpty() }
        } ?: return null
        val level = levelKeys.firstNotNullOfOrNull { key ->
            (map[key] as? String)?.trim()?.takeIf { it.isNotEmpty() }
        }
        return LanguagePreferenceEntry(language, level)
    }

    private fun entryFromJson(obj: JSONObject): LanguagePreferenceEntry? {
        // Unlike entryFromMap, optString can return text for non-string values, so these are not
        // skipped.
        val language = languageKeys.firstNotNullOfOrNull { key ->
            obj.optString(key, "").trim().takeIf { it.isNotEmpty() }
        } ?: return null
        val level = levelKeys.firstNotNullOfOrNull { key ->
            obj.optString(key, "").trim().takeIf { it.isNotEmpty() }
        }
        return LanguagePreferenceEntry(language, level)
    }
}
