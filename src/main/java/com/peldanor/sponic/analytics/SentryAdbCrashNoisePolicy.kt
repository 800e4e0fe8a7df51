/*
 * Filters adb-triggered crash events out of Sentry reporting by matching the exception type and
 * its exact message.
 */
package com.peldanor.sponic.analytics

/**
 * Drops `RemoteServiceException$CrashedByAdbException` events whose message is
 * "shell-induced crash", i.e. crashes triggered from the adb shell rather than by app code.
 */
object SentryAdbCrashNoisePolicy {
    const val EXCEPTION_TYPE = "RemoteServiceException\$CrashedByAdbException"
    const val EXCEPTION_VALUE = "shell-induced crash"

    fun shouldDropException(type: String?, value: String?): Boolean {
        if (!isAdbCrash(type)) return false
        // The message must match exactly after trimming, ignoring case; a null message returns
        // false.
        return value?.trim()?.equals(EXCEPTION_VALUE, ignoreCase = true) == true
    }

    private fun isAdbCrash(type: String?): Boolean {
        val normalizedType = type?.trim() ?: return false
        if (normalizedType.equals(EXCEPTION_TYPE, ignoreCase = true)) return true
        // A fully qualified name ending in .RemoteServiceException$CrashedByAdbException also
        // matches.
        return normalizedType.endsWith(".$EXCEPTION_TYPE", ignoreCase = true)
    }
}
