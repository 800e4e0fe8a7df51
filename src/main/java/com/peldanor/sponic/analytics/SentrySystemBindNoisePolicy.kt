/*
 * Filters system-only BindException "Address already in use" events out of Sentry reporting. It
 * checks the frames' in-app flags before the type and message.
 */
package com.peldanor.sponic.analytics

/**
 * Drops `BindException: Address already in use` only when the trace is non-empty and
 * every frame is non-in-app, so real app crashes stay intact.
 */
object SentrySystemBindNoisePolicy {
    const val EXCEPTION_TYPE = "BindException"
    const val EXCEPTION_VALUE = "Address already in use"

    fun shouldDropException(
        type: String?,
        value: String?,
        frameInApp: List<Boolean>,
    ): Boolean {
        // An empty frame list is not treated as system-only, so events without frames are kept, as
        // is any trace with one in-app frame.
        val isNonInAppOnlyTrace = frameInApp.isNotEmpty() && frameInApp.all { !it }
        if (!isNonInAppOnlyTrace) return false
        if (!isBindException(type)) return false

        return value?.trim()?.equals(EXCEPTION_VALUE, ignoreCase = true) == true
    }

    private fun isBindException(type: String?): Boolean {
        val normalizedType = type?.trim() ?: return false
        if (normalizedType.equals(EXCEPTION_TYPE, ignoreCase = true)) return true
        // A qualified name such as java.net.BindException also matches.
        return normalizedType.endsWith(".$EXCEPTION_TYPE", ignoreCase = true)
    }
}
