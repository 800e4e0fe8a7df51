/*
 * Decides whether resuming after time in the background should send navigation back to Home, by
 * comparing the elapsed time with a fixed window.
 */
package com.peldanor.sponic.model

object LaunchResumeNavigationPolicy {
    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms, which is two hours.
     */
    const val BACKGROUND_PRESERVE_MS = 2L * 60L * 60L * 1000L

    fun shouldResetToHomeAfterBackground(
        backgroundedAtMs: Long?,
        nowMs: Long = System.currentTimeMillis(),
        limitMs: Long = BACKGROUND_PRESERVE_MS,
    ): Boolean {
        // With no recorded background time there is never a reset.
        val backgroundedAt = backgroundedAtMs ?: return false
        // The comparison is strict: backgrounded at 0 and resumed at 7,200,000 keeps the route,
        // while 7,200,001 resets.
        return nowMs - backgroundedAt > limitMs
    }

    /**
     * Resume after a long background should land on Home, unless an intentional route
     * is pending.
     */
    fun shouldResetNavigationOnResume(
        backgroundedAtMs: Long?,
        nowMs: Long = System.currentTimeMillis(),
        hasIntentionalRoute: Boolean,
        limitMs: Long = BACKGROUND_PRESERVE_MS,
    ): Boolean {
        if (hasIntentionalRoute) return false
        return shouldResetToHomeAfterBackground(
            backgroundedAtMs = backgroundedAtMs,
            nowMs = nowMs,
            limitMs = limitMs,
        )
    }
}
