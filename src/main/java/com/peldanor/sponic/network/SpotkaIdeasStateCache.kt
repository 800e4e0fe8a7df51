/*
 * Stores the ideas list response as JSON in SharedPreferences, with one entry per user and locale.
 * read evicts entries that fail to parse or lack ideas, so a bad entry is read once and then gone.
 * write swallows serialization failures. clearAll drops every entry under the prefix, whatever its
 * user or locale.
 */
package com.peldanor.sponic.network

import android.content.SharedPreferences
import com.google.gson.Gson

object SpotkaIdeasStateCache {
    private const val KEY_PREFIX = "spotka_ideas_state_v1"
    private val gson = Gson()

    /**
     * For example, user "u1" with locale "pl" gives "spotka_ideas_state_v1_u1_pl".
     */
    private fun key(userId: String, locale: String): String = "${KEY_PREFIX}_${userId}_${locale}"

    fun read(prefs: SharedPreferences, userId: String, locale: String): SpotkaIdeasClient.ListResponse? {
        // A blank user id is never read or written.
        if (userId.isBlank()) return null
        val cacheKey = key(userId, locale)
        val json = prefs.getString(cacheKey, null) ?: return null
        val parsed = runCatching {
            gson.fromJson(json, SpotkaIdeasClient.ListResponse::class.java)
        }.getOrElse {
            prefs.edit().remove(cacheKey).apply()
            return null
        }
        // A JSON literal null parses to null, and a response without ideas also removes the stored
        // entry.
        return parsed?.takeIf { it.ideas != null } ?: run {
            prefs.edit().remove(cacheKey).apply()
            null
        }
    }

    fun write(prefs: SharedPreferences, userId: String, locale: String, state: SpotkaIdeasClient.ListResponse) {
        if (userId.isBlank()) return
        runCatching {
            prefs.edit().putString(key(userId, locale), gson.toJson(state)).apply()
        }
    }

    fun clearAll(prefs: SharedPreferences) {
        val editor = prefs.edit()
        var changed = false
        prefs.all.keys.forEach { key ->
            if (key.startsWith(KEY_PREFIX)) {
                editor.remove(key)
                changed = true
            }
        }
        // Only commits the editor when at least one key matched.
        if (changed) editor.apply()
    }
}
