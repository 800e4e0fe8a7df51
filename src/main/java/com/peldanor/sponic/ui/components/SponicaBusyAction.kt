/*
 * Runs one user-triggered suspend action at a time on a scope supplied by the caller, and exposes
 * a `busy` flag that Compose can observe. Each trigger starts two coroutines that share the
 * generation counter: a reveal timer, and the action itself, whose `finally` block cancels the
 * timer.
 */
package com.peldanor.sponic.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import io.sentry.Sentry
import io.sentry.android.core.SentryLogcatAdapter

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A fire-and-forget action trigger with *progressive disclosure*: [busy] flips
 * true only when the action is still running after [revealDelayMs].
 *
 * [trigger] short-circuits while an action's coroutine is active.
 *
 * [latestAction] is read at trigger time.
 *
 * Cancellation rethrows; any other exception is logged and reported to Sentry.
 * In every case the reveal job is cancelled and, for the latest run, the busy
 * flag is cleared.
 */
class SponicaBusyAction(
    private val scope: CoroutineScope,
    private val latestAction: () -> suspend () -> Unit,
    private val revealDelayMs: Long,
) {
    var busy by mutableStateOf(false)
        private set

    /**
     * `inFlight` blocks re-entry, and `revealJob` holds the timer of the most recent trigger.
     */
    private var inFlight: Job? = null
    private var revealJob: Job? = null

    /** Incremented on each trigger so that only the latest run updates [busy]. */
    private var generation = 0

    fun trigger() {
        // A second tap while the action is still running is dropped, not queued.
        if (inFlight?.isActive == true) return
        val mine = ++generation
        revealJob = scope.launch {
            delay(revealDelayMs)
            // Take an action that finishes in 100 ms with `revealDelayMs` of 300. Its `finally`
            // cancels this timer first, so `busy` never flips and no indicator flashes.
            if (generation == mine && inFlight?.isActive == true) busy = true
        }
        inFlight = scope.launch {
            try {
                // The outer call fetches the current action, and the second call runs it.
                latestAction()()
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SentryLogcatAdapter.e("SponicaBusyAction", "action failed", e)
                // `runCatching` keeps a failure inside the Sentry report from escaping the
                // coroutine after the error is already logged.
                runCatching { Sentry.captureException(e) }
            } finally {
                revealJob?.cancel()
                // Only the run whose generation is still current clears the flag.
                if (generation == mine) busy = false
            }
        }
    }
}
