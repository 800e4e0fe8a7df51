/*
 * Checks activity-style preferences against a fixed key list and the values allowed for each key.
 * It then turns them into either a server save payload or a local JSON string. Saving, encoding
 * and decoding all go through normalize, so unknown keys and bad values are dropped the same way
 * in every path.
 */
package com.peldanor.sponic.model

import kotlin.math.floor
import org.json.JSONObject

object ActivityStyle {
    private const val HOST_KEY = "host_appetite"
    private const val TRAVEL_KEY = "max_travel_minutes"
    /**
     * Inclusive range: both 5 and 240 are accepted.
     */
    private val TRAVEL_RANGE = 5..240

    /**
     * This order sets the order in which normalize checks keys and the key order of the
     * savePayload map.
     */
    val KEYS: List<String> = listOf(
        "vibe_indoor_outdoor",
        "conversation_load_pref",
        "physical_intensity_pref",
        "novelty_appetite",
        "planning_style",
        "duration_pref",
        "alcohol_pref",
        "group_pref",
        "cost_tier",
        TRAVEL_KEY,
        HOST_KEY,
        "gender_comfort",
    )

    private val ENUM_VALUES: Map<String, Set<String>> = mapOf(
        "vibe_indoor_outdoor" to setOf("indoor", "outdoor", "either"),
        "conversation_load_pref" to setOf("low", "medium", "high", "any"),
        "physical_intensity_pref" to setOf("low", "moderate", "high", "any"),
        "novelty_appetite" to setOf("familiar", "mix", "adventurous"),
        "planning_style" to setOf("spontaneous", "planner", "either"),
        "duration_pref" to setOf("short", "half_day", "full_day", "any"),
        "alcohol_pref" to setOf("fine", "prefer_without", "never"),
        "group_pref" to setOf("one_on_one", "small_group", "either"),
        "cost_tier" to setOf("free", "under_50", "under_100", "any"),
        HOST_KEY to setOf("love_hosting", "prefer_joining", "either"),
        "gender_comfort" to setOf("any", "women_only", "men_only", "nonbinary_only"),
    )

    /**
     * Keeps only known keys with valid values: enum strings, legacy boolean host values mapped
     * to their enum value, and whole travel minutes within range.
     */
    fun normalize(raw: Map<*, *>?): Map<String, Any> {
        if (raw == null) return emptyMap()
        val out = mutableMapOf<String, Any>()
        for (key in KEYS) {
            val v = raw[key] ?: continue
            // Empty strings count as unset, just like null or missing keys, so they are skipped
            // instead of being validated.
            if (v == "") continue
            when (key) {
                TRAVEL_KEY -> {
                    val n = when (v) {
                        is Number -> v.toDouble()
                        is String -> v.toDoubleOrNull()
                        else -> null
                    }?.takeIf { it.isFinite() && it == floor(it) }
                    // Very large doubles convert to Int.MAX_VALUE, which is outside the range, so
                    // they are rejected.
                    if (n != null && n.toInt() in TRAVEL_RANGE) out[key] = n.toInt()
                }
                HOST_KEY -> {
                    val bool = when (v) {
                        is Boolean -> v
                        is Number -> when (v.toDouble()) { 1.0 -> true; 0.0 -> false; else -> null }
                        is String -> when (v) { "true", "1" -> true; "false", "0" -> false; else -> null }
                        else -> null
                    }
                    // Boolean-like inputs (true, 1, "1") map to love_hosting, and false-like
                    // inputs (false, 0, "0") map to prefer_joining. Any other string is kept only
                    // if it is already a host enum value.
                    val mapped = bool?.let { if (it) "love_hosting" else "prefer_joining" }
                        ?: (v as? String)?.takeIf { ENUM_VALUES[key]?.contains(it) == true }
                    mapped?.let { out[key] = it }
                }
                else -> (v as? String)?.takeIf { ENUM_VALUES[key]?.contains(it) == true }
                    ?.let { out[key] = it }
            }
        }
        return out
    }

    /** Explicit "" for every field without a valid value. */
    fun savePayload(style: Map<String, Any>): Map<String, Any> {
        val clean = normalize(style)
        // For example, {"cost_tier":"free"} yields all twelve keys, with cost_tier set to "free"
        // and the other eleven set to "".
        return KEYS.associateWith { clean[it] ?: "" }
    }

    fun encodeLocal(style: Map<String, Any>): String {
        val clean = normalize(style)
        // Returns an empty string when no field is valid; decodeLocal reads that back as an empty
        // map.
        if (clean.isEmpty()) return ""
        val json = JSONObject()
        clean.forEach { (k, v) -> json.put(k, v) }
        return json.toString()
    }

    fun decodeLocal(raw: String?): Map<String, Any> {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty() || !text.startsWith("{")) return emptyMap()
        return try {
            val json = JSONObject(text)
            val map = mutableMapOf<String, Any?>()
            // Copies every key, including unknown ones; normalize then discards anything not
            // listed in KEYS.
            json.keys().forEach { key -> map[key] = json.get(key) }
            normalize(map)
        } catch (e: Exception) {
            // Any parse failure gives an empty map, the same result as blank input.
            emptyMap()
        }
    }
}
