/*
 * Memoizes one url per day key, checking the cache before and again after taking the mutex, so
 * only one caller runs the pick while the others reuse its result.
 */
package com.peldanor.sponic.network

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Caches the primary avatar lookup per day key. A cached entry is reused
 * until [retryEmptyAfterMs] has passed. Concurrent resolves serialize through
 * [primaryFetchMutex], and a failing lookup is NOT cached, so the next caller
 * retries.
 */
class PrimaryAvatarCache(
    private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000L },
    private val retryEmptyAfterMs: Long = 15_000L,
) {
    private data class CachedPrimary(
        val dayKey: String,
        val url: String?,
        val atMillis: Long,
    )

    // Holds at most one day's entry, so a new day replaces it; @Volatile lets the lock-free fast
    // path see writes made under the mutex.
    @Volatile private var cachedPrimary: CachedPrimary? = null
    private val primaryFetchMutex = Mutex()

    fun peek(day: String): String? = cachedPrimary?.takeIf { it.dayKey == day }?.url

    private fun usable(day: String): CachedPrimary? {
        val c = cachedPrimary ?: return null
        if (c.dayKey != day) return null
        // Every entry expires after retryEmptyAfterMs, even one holding a null url; with 15000, an
        // entry stored at 1000 is reused at 15999 and refetched at 16000.
        val stable = nowMillis() - c.atMillis < retryEmptyAfterMs
        return c.takeIf { stable }
    }

    suspend fun resolve(day: () -> String, pickFor: suspend (String) -> String?): String? {
        usable(day())?.let { return it.url }
        return primaryFetchMutex.withLock {
            val dayNow = day()
            // Checks again because another caller may have stored a fresh entry while this one
            // waited for the lock.
            usable(dayNow)?.let { return it.url }
            val pickedOrNull = pickFor(dayNow)
            val prior = cachedPrimary
            // A null pick keeps an earlier non-null url cached for the same day.
            when {
                pickedOrNull != null ->
                    cachedPrimary = CachedPrimary(dayNow, pickedOrNull, nowMillis())
                prior == null || prior.dayKey != dayNow || prior.url == null ->
                    cachedPrimary = CachedPrimary(dayNow, null, nowMillis())
            }
            // Returns the new pick, otherwise the earlier url kept for this day, or null.
            pickedOrNull ?: cachedPrimary?.takeIf { it.dayKey == dayNow }?.url
        }
    }
}
