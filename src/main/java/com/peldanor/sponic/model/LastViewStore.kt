/*
 * Persists navigation hints and scroll positions in a SharedPreferences instance that the caller
 * passes in, and turns a route key plus parameters into one string and back with encode and
 * decode. Every scroll read and write clamps negatives to zero, so callers only ever see
 * non-negative positions. Writes use apply, so they are committed asynchronously. clearRoute drops
 * only the route entry, while clear also wipes every scroll entry.
 */
package com.peldanor.sponic.model

import android.content.SharedPreferences
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Retains the last viewed route and lazy-list scrolls in shared preferences.
 */
object LastViewStore {
    private const val KEY_ROUTE = "last_view_route"
    private const val KEY_SCROLL_HOME = "last_view_scroll_home"
    private const val KEY_SCROLL_CALENDAR = "last_view_scroll_calendar"
    private const val KEY_SCROLL_INVITATIONS_INDEX = "last_view_scroll_invitations_index"
    private const val KEY_SCROLL_INVITATIONS_OFFSET = "last_view_scroll_invitations_offset"

    fun clearRoute(prefs: SharedPreferences) {
        prefs.edit().remove(KEY_ROUTE).apply()
    }

    fun clear(prefs: SharedPreferences) {
        prefs.edit()
            .remove(KEY_ROUTE)
            .remove(KEY_SCROLL_HOME)
            .remove(KEY_SCROLL_CALENDAR)
            .remove(KEY_SCROLL_INVITATIONS_INDEX)
            .remove(KEY_SCROLL_INVITATIONS_OFFSET)
            .apply()
    }

    fun readHomeScroll(prefs: SharedPreferences): Int =
        prefs.getInt(KEY_SCROLL_HOME, 0).coerceAtLeast(0)

    fun writeHomeScroll(prefs: SharedPreferences, value: Int) {
        prefs.edit().putInt(KEY_SCROLL_HOME, value.coerceAtLeast(0)).apply()
    }

    fun readCalendarScroll(prefs: SharedPreferences): Int =
        prefs.getInt(KEY_SCROLL_CALENDAR, 0).coerceAtLeast(0)

    fun writeCalendarScroll(prefs: SharedPreferences, value: Int) {
        prefs.edit().putInt(KEY_SCROLL_CALENDAR, value.coerceAtLeast(0)).apply()
    }

    /**
     * Index and offset of a lazy list; both are non-negative when built by readInvitationsScroll.
     */
    data class LazyScroll(val index: Int, val offset: Int)

    fun readInvitationsScroll(prefs: SharedPreferences): LazyScroll =
        LazyScroll(
            index = prefs.getInt(KEY_SCROLL_INVITATIONS_INDEX, 0).coerceAtLeast(0),
            offset = prefs.getInt(KEY_SCROLL_INVITATIONS_OFFSET, 0).coerceAtLeast(0),
        )

    /**
     * Both values go through one editor, so they are applied together; for example, index -3 and
     * offset 12 store 0 and 12.
     */
    fun writeInvitationsScroll(prefs: SharedPreferences, index: Int, offset: Int) {
        prefs.edit()
            .putInt(KEY_SCROLL_INVITATIONS_INDEX, index.coerceAtLeast(0))
            .putInt(KEY_SCROLL_INVITATIONS_OFFSET, offset.coerceAtLeast(0))
            .apply()
    }

    /** Encodes a route key with its non-blank parameters as a query string sorted by key. */
    fun encode(key: String, params: Map<String, String> = emptyMap()): String {
        // An empty map yields the bare key with no '?'.
        if (params.isEmpty()) return key
        // Blank names or values are dropped, and sorting makes equal maps encode identically;
        // encode("event", mapOf("b" to "x y", "a" to "1")) gives "event?a=1&b=x%20y".
        val qs = params.entries
            .filter { it.key.isNotBlank() && it.value.isNotBlank() }
            .sortedBy { it.key }
            .joinToString("&") { (k, v) -> "${enc(k)}=${enc(v)}" }
        // If every entry was filtered out, the bare key is returned.
        return if (qs.isEmpty()) key else "$key?$qs"
    }

    fun decode(encoded: String?): Pair<String, Map<String, String>>? {
        // Null, empty or whitespace-only input decodes to null.
        val raw = encoded?.trim().orEmpty()
        if (raw.isEmpty()) return null
        return try {
            val key = raw.substringBefore('?').trim()
            // Input such as "?a=1" has no route key and is rejected.
            if (key.isEmpty()) return null
            // The empty default means that input without a '?' gets an empty query.
            val query = raw.substringAfter('?', "")
            val params = if (query.isEmpty()) {
                emptyMap()
            } else {
                query.split("&").mapNotNull { part ->
                    if (part.isEmpty()) return@mapNotNull null
                    // Only the first '=' splits, so "a=b=c" becomes a to "b=c", and a part with no
                    // '=' maps to an empty value.
                    val eq = part.indexOf('=')
                    if (eq < 0) {
                        dec(part) to ""
                    } else {
                        dec(part.substring(0, eq)) to dec(part.substring(eq + 1))
                    }
                }.filter { it.first.isNotBlank() }.toMap()
            }
            key to params
        } catch (e: Exception) {
            null
        }
    }

    /**
     * URLEncoder form-encodes a space as '+'. A literal '+' is already %2B by this point, so the
     * replace only rewrites spaces to %20.
     */
    private fun enc(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * A malformed escape such as "%zz" makes URLDecoder throw, and the raw text is kept instead.
     */
    private fun dec(s: String): String =
        try {
            URLDecoder.decode(s, "UTF-8")
        } catch (e: Exception) {
            s
        }
}
