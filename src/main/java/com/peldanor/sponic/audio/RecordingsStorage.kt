/*
 * Resolves a per-user recordings directory from the subject claim of a stored token, turned into a
 * folder-friendly name. The Google token is preferred, and a shared anonymous folder is used when
 * no subject is found.
 */
package com.peldanor.sponic.audio

import android.content.Context
import android.content.SharedPreferences
import android.os.Environment
import android.util.Base64
import java.io.File
import org.json.JSONObject

/**
 * User-scoped recordings directories, so recordings are kept apart per
 * logged-in user on the same device.
 *
 * Directory: getExternalFilesDir(MUSIC)/sponic/users/{userId}
 */
object RecordingsStorage {

    fun forUser(context: Context, prefs: SharedPreferences): File {
        val root = File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "sponic")
        val userId = currentUserId(prefs).takeUnless { it.isNullOrBlank() } ?: "anonymous"
        return File(File(root, "users"), sanitize(userId))
    }

    fun currentUserId(prefs: SharedPreferences): String? {
        jwtSubject(prefs.getString("google_id_token", null))?.let { return it }
        // The supabase_ prefix keeps Supabase subjects apart from identical Google subjects.
        jwtSubject(prefs.getString("supabase_access_token", null))?.let { return "supabase_$it" }
        return null
    }

    /** Reads the `sub` claim from the JWT payload without verifying it. */
    private fun jwtSubject(token: String?): String? {
        if (token.isNullOrBlank()) return null
        val parts = token.split(".")
        if (parts.size < 2) return null
        return try {
            // The payload is the second dot-separated segment, decoded as unpadded URL-safe
            // Base64. Any decoding or JSON failure yields null.
            val payload = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            JSONObject(String(payload, Charsets.UTF_8)).optString("sub", "").ifBlank { null }
        } catch (_: Exception) { null }
    }

    private fun sanitize(s: String): String =
        s.replace(Regex("[^A-Za-z0-9_-]"), "_").take(64)
}
