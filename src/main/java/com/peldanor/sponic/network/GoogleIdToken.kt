/*
 * Reads display claims from a Google ID token by Base64url-decoding its second dot-separated
 * segment as UTF-8 JSON and mapping selected claims into a GoogleIdTokenPayload.
 */
package com.peldanor.sponic.network

import android.util.Base64
import io.sentry.android.core.SentryLogcatAdapter
import org.json.JSONObject

/**
 * Decode the payload of a Google ID token (JWT) without verifying the signature.
 * Returns null when the token is missing or malformed.
 */
fun decodeGoogleIdToken(idToken: String?): GoogleIdTokenPayload? {
    if (idToken.isNullOrBlank()) return null
    return try {
        val parts = idToken.split(".")
        // A token needs at least a header and a payload segment; any segments after the payload
        // are never read.
        if (parts.size < 2) return null
        // JWT segments use the URL-safe alphabet and omit padding, which these flags match.
        val payloadBytes =
            Base64.decode(
                parts[1],
                Base64.URL_SAFE or
                    Base64.NO_PADDING or
                    Base64.NO_WRAP,
            )
        val json = JSONObject(String(payloadBytes, Charsets.UTF_8))
        // optString returns an empty string for a missing claim, and ifBlank turns that into null.
        GoogleIdTokenPayload(
            email = json.optString("email").ifBlank { null },
            givenName = json.optString("given_name").ifBlank { null },
            familyName = json.optString("family_name").ifBlank { null },
            name = json.optString("name").ifBlank { null },
            picture = json.optString("picture").ifBlank { null },
            locale = json.optString("locale").ifBlank { null },
        )
    } catch (e: Exception) {
        // Bad Base64 or bad JSON is logged as a warning and returned as null, the same as a
        // missing token.
        SentryLogcatAdapter.w("GoogleIdToken", "Failed to decode JWT payload: ${e.message}")
        null
    }
}
