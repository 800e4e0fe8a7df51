/*
 * Caches the invitations state response per user and locale in SharedPreferences as JSON,
 * mirroring the ideas cache. read evicts any entry that fails to parse or lacks either list. write
 * ignores failures. clearAll removes every key under this prefix, across all users and locales.
 */
package com.peldanor.sponic.network

import android.content.SharedPreferences
import com.google.gson.Gson

object SpotkaInvitationsStateCache {
    private const val KEY_PREFIX = "spotka_invitations_state_v1"
    private val gson = Gson()

    /**
     * For example, user "u1" with locale "en" gives "spotka_invitations_state_v1_u1_en".
     */
    private fun key(userId: String, locale: String): String = "${KEY_PREFIX}_${userId}_${locale}"

    fun read(prefs: SharedPreferences, userId: String, locale: String): SpotkaInvitationsClient.StateResponse? {
        if (userId.isBlank()) return null
        val cacheKey = key(userId, locale)
        val json = prefs.getString(cacheKey, null) ?: return null
        val parsed = runCatching {
            gson.fromJson(json, SpotkaInvitationsClient.StateResponse::class.java)
        }.getOrElse {
            prefs.edit().remove(cacheKey).apply()
            return null
        }
        // Gson can leave Kotlin non-null fields null when the JSON omits them. The response is
        // therefore accepted only when both my_invitations and matches are present.
        val valid = parsed?.my_invitations != null && parsed.matches != null
        return parsed?.takeIf { valid } ?: run {
            prefs.edit().remove(cacheKey).apply()
            null
        }
    }

    fun write(
        prefs: SharedPreferences,
        userId: String,
        locale: String,
        state: SpotkaInvitationsClient.StateResponse,
    ) {
        if (userId.isBlank()) return
        runCatching {
            prefs.edit().putString(key(userId, locale), gson.toJson(state)).apply()
        }
    }

    /**
     * Collects all matching keys into one editor, then applies once, and only if something
     * matched.
     */
    fun clearAll(prefs: SharedPreferences) {
        val editor = prefs.edit()
        var changed = false
        prefs.all.keys.forEach { key ->
            if (key.startsWith(KEY_PREFIX)) {
                editor.remove(key)
                changed = true
            }
        }
        if (changed) editor.apply()
    }
}
