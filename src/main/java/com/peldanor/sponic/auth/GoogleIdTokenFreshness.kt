package com.peldanor.sponic.auth

import java.util.Base64

/**
 * Freshness check for Google ID tokens: reads the JWT `exp` claim from the payload without
 * verifying the token, and treats a token already past its `exp` (beyond a small leeway)
 * as unusable.
 */
object GoogleIdTokenFreshness {
    /** Clock-skew leeway before a just-expired token is treated as expired. */
    const val CLOCK_LEEWAY_MS = 60_000L

    /**
     * True when [token]'s JWT `exp` claim indicates it is still valid at [nowMs] (epoch millis),
     * allowing [CLOCK_LEEWAY_MS] of leeway. A blank, malformed, or `exp`-less token is not usable.
     */
    fun isUsable(token: String?, nowMs: Long): Boolean {
        val exp = expiresAtMillis(token) ?: return false
        return exp + CLOCK_LEEWAY_MS > nowMs
    }

    /** The JWT `exp` claim as epoch milliseconds, or null if [token] is blank/malformed/exp-less. */
    fun expiresAtMillis(token: String?): Long? {
        val jwt = token?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val parts = jwt.split('.')
        if (parts.size < 2) return null
        val payloadJson = runCatching {
            String(Base64.getUrlDecoder().decode(parts[1].trimEnd('=')), Charsets.UTF_8)
        }.getOrNull() ?: return null
        val expSeconds = EXP_CLAIM.find(payloadJson)?.groupValues?.get(1)?.toLongOrNull() ?: return null
        return expSeconds * 1000L
    }

    // Scrapes the numeric `exp` claim instead of a full JSON parse.
    private val EXP_CLAIM = Regex(""""exp"\s*:\s*(\d+)""")
}
