/*
 * Filters background ANR events out of Sentry reporting by matching the exception type and a
 * message prefix.
 */
package com.peldanor.sponic.analytics

/**
 * Drops ApplicationNotResponding events whose message starts with `Background ANR`
 * before they reach Sentry.
 */
object SentryAnrNoisePolicy {
    const val EXCEPTION_TYPE = "ApplicationNotResponding"
    const val BACKGROUND_ANR_PREFIX = "Background ANR"

    fun shouldDropException(type: String?, value: String?): Boolean {
        if (!isApplicationNotResponding(type)) return false
        // A null message becomes empty and never matches the prefix, so that event is kept.
        val normalized = value?.trim().orEmpty()
        return normalized.startsWith(BACKGROUND_ANR_PREFIX, ignoreCase = true)
    }

    private fun isApplicationNotResponding(type: String?): Boolean {
        val normalizedType = type?.trim() ?: return false
        if (normalizedType.equals(EXCEPTION_TYPE, ignoreCase = true)) return true
        // A qualified name ending in .ApplicationNotResponding also matches, but a bare suffix
        // without the dot does not.
        return normalizedType.endsWith(".$EXCEPTION_TYPE", ignoreCase = true)
    }
}
