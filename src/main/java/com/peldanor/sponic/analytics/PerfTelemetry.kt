/*
 * Collects client-side timing spans and sends them in JSON batches to the perf-ingest function
 * over HTTP. Callers either open a Handle with start or beginInteraction and stop it later, or
 * call record directly. Both paths validate and clamp the values, then append an Event to a shared
 * lock-free queue. init must run first: it captures the cold-start reference time, registers
 * activity callbacks that bump a background epoch, and launches a ten-second flush loop. Flushes
 * drain the queue under a mutex in chunks of up to fifty, and a pause flag set from a response
 * code stops all later sending for the process.
 */
package com.peldanor.sponic.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import com.peldanor.sponic.SponicaConfig
import com.peldanor.sponic.network.LivekitTokenClient
import com.peldanor.sponic.network.SponicHttp
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client-side span timings forwarded to the `perf-ingest` edge function.
 *
 * Batches periodically, every 25 queued spans, and on [flushAsync].
 * Requires a bearer token — without one, spans are dropped silently.
 */
object PerfTelemetry {
    private const val TAG = "PerfTelemetry"
    private const val PLATFORM = "android"
    private const val FLUSH_INTERVAL_MS = 10_000L
    /**
     * record launches an async flush once the queue holds this many events, without waiting for
     * the timer.
     */
    private const val FLUSH_COUNT = 25
    /**
     * Per-request cap, so 120 queued events go out as three posts of 50, 50 and 20.
     */
    private const val MAX_BATCH = 50
    private const val MAX_LABEL = 120
    /**
     * Upper bound for every duration in milliseconds: a 200000 ms span is stored as 120000, and a
     * negative one as 0.
     */
    private const val MAX_MS = 120_000

    /**
     * SupervisorJob keeps one failed flush coroutine from cancelling the timer loop or other
     * flushes. The IO dispatcher suits the blocking network call in postBatch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val queue = ConcurrentLinkedQueue<Event>()
    /**
     * Serializes flushes so the timer, the count trigger and flushAsync never poll and post the
     * queue concurrently.
     */
    private val flushMutex = Mutex()
    private val started = AtomicBoolean(false)
    /**
     * Elapsed-realtime timestamp taken in init; while it is zero, markColdStartInteractive records
     * nothing.
     */
    private val coldStartMs = AtomicLong(0L)
    private val coldStartRecorded = AtomicBoolean(false)
    /**
     * Counts activity starts after cold start is recorded; a Handle compares it with the value
     * captured at start.
     */
    private val backgroundEpoch = AtomicLong(0L)
    private val startedActivities = AtomicLong(0L)
    private val backgroundedBeforeColdStart = AtomicBoolean(false)

    /** Set after first 429 from `perf-ingest` — drop all further batches this session. */
    private val ingestPaused = AtomicBoolean(false)

    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var authToken: String? = null

    /**
     * Built from the shared client to keep its settings, with shorter timeouts so a stalled upload
     * holds the flush mutex for less time.
     */
    private val http = SponicHttp.base.newBuilder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(12, TimeUnit.SECONDS)
        .build()

    private val jsonMedia = "application/json".toMediaType()

    data class Event(
        val kind: String,
        val label: String,
        val ms: Int,
        val meta: Map<String, Any?>? = null,
    )

    /** In-flight span — call [stop] when the measured UI/network work completes. */
    class Handle(
        private val kind: String,
        private val label: String,
        private val startedAt: Long,
        private val startedBackgroundEpoch: Long,
        private val meta: Map<String, Any?>?,
    ) {
        // Makes stop single-shot, so repeated or racing calls record at most one event.
        private val stopped = AtomicBoolean(false)

        fun stop(extraMeta: Map<String, Any?>? = null) {
            if (!stopped.compareAndSet(false, true)) return
            // Any activity start after the span opened changed the epoch, so the span is not
            // recorded.
            if (startedBackgroundEpoch != backgroundEpoch.get()) {
                // App backgrounded mid-span — discard.
                return
            }
            // elapsedRealtime is monotonic, so clock changes cannot skew the span; 150000 ms here
            // becomes 120000.
            val elapsed = (SystemClock.elapsedRealtime() - startedAt)
                .coerceIn(0, MAX_MS.toLong())
                .toInt()
            // Empty maps collapse to null. When both maps have entries, plus lets extraMeta win on
            // a shared key, so meta {"a":1} stopped with {"a":2} yields {"a":2}.
            val mergedMeta = when {
                meta.isNullOrEmpty() && extraMeta.isNullOrEmpty() -> null
                meta.isNullOrEmpty() -> extraMeta
                extraMeta.isNullOrEmpty() -> meta
                else -> meta + extraMeta
            }
            record(kind, label, elapsed, mergedMeta)
        }
    }

    /** Idempotent; only the first call takes effect. */
    fun init(context: Context) {
        // Only the first call registers callbacks and starts the loop; later calls with another
        // context are ignored.
        if (!started.compareAndSet(false, true)) return
        // Keeps the application context rather than the one passed in, so a passed Activity is not
        // retained.
        appContext = context.applicationContext
        coldStartMs.set(SystemClock.elapsedRealtime())
        (appContext as? Application)?.registerActivityLifecycleCallbacks(
            object : Application.ActivityLifecycleCallbacks {
                override fun onActivityStarted(activity: Activity) {
                    startedActivities.incrementAndGet()
                    // Starts before cold start is recorded are not counted, so the launch activity
                    // does not invalidate early spans.
                    if (coldStartRecorded.get()) backgroundEpoch.incrementAndGet()
                }

                override fun onActivityStopped(activity: Activity) {
                    if (startedActivities.decrementAndGet() <= 0L && !activity.isChangingConfigurations &&
                        !coldStartRecorded.get()
                    ) backgroundedBeforeColdStart.set(true)
                }
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                override fun onActivityResumed(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            },
        )
        // Runs for the life of the process; each tick is a no-op when paused or without a token.
        scope.launch {
            while (true) {
                delay(FLUSH_INTERVAL_MS)
                flushOnce()
            }
        }
    }

    fun setAuthToken(token: String?) {
        // A blank token is stored as null, and losing the token discards queued events so they are
        // never sent under a later token.
        authToken = token?.takeIf { it.isNotBlank() }
        if (authToken == null) queue.clear()
    }

    /**
     * The label is sanitized now, but kind is only validated when stop passes it to record.
     */
    fun start(kind: String, label: String, meta: Map<String, Any?>? = null): Handle =
        Handle(
            kind = kind,
            label = sanitizeLabel(label),
            startedAt = SystemClock.elapsedRealtime(),
            startedBackgroundEpoch = backgroundEpoch.get(),
            meta = meta,
        )

    fun record(kind: String, label: String, ms: Int, meta: Map<String, Any?>? = null) {
        try {
            // Events recorded before setAuthToken are dropped, not buffered.
            if (authToken.isNullOrBlank()) return
            // Kind is trimmed and cut to 32 characters, so an all-space kind becomes empty and is
            // rejected.
            val k = kind.trim().take(32)
            if (k.isEmpty()) return
            val lb = sanitizeLabel(label)
            if (lb.isEmpty()) return
            val clamped = ms.coerceIn(0, MAX_MS)
            queue.offer(Event(k, lb, clamped, meta))
            // Every record at or past the threshold launches a flush; the extra flushes queue on
            // the mutex and post whatever remains.
            if (queue.size >= FLUSH_COUNT) flushAsync()
        } catch (e: Throwable) {
            // Any failure is logged here and never reaches the caller.
            SentryLogcatAdapter.w(TAG, "record dropped: ${e.message}")
        }
    }

    /**
     * Cold-start span. Emitted once per process; backgrounded samples are dropped.
     */
    fun markColdStartInteractive(surface: String = "main") {
        if (authToken.isNullOrBlank()) return
        // The flag is set before the remaining checks, so a call that returns early below still
        // uses up the single emission.
        if (!coldStartRecorded.compareAndSet(false, true)) return
        val start = coldStartMs.get()
        if (start <= 0L) return
        if (backgroundEpoch.get() > 0L || backgroundedBeforeColdStart.get()) return
        val elapsed = (SystemClock.elapsedRealtime() - start)
            .coerceIn(0, MAX_MS.toLong())
            .toInt()
        record("cold_start", "cold_start", elapsed, mapOf("surface" to surface))
    }

    /** Records the cold-start span if it has not been recorded yet. */
    fun markColdStartInteractiveIfPending(surface: String = "main") {
        if (coldStartRecorded.get()) return
        if (authToken.isNullOrBlank()) return
        markColdStartInteractive(surface)
    }

    fun flushAsync() {
        scope.launch { flushOnce() }
    }

    internal suspend fun flushOnce() {
        // While paused, queued events are cleared instead of being kept.
        if (ingestPaused.get()) {
            queue.clear()
            return
        }
        if (authToken.isNullOrBlank()) {
            queue.clear()
            return
        }
        flushMutex.withLock {
            // Token may have been cleared while waiting for the lock.
            val token = authToken?.takeIf { it.isNotBlank() }
            if (token == null) {
                queue.clear()
                return
            }
            // The pause flag is checked again each round, so a pause partway through stops the
            // remaining batches.
            while (queue.isNotEmpty() && !ingestPaused.get()) {
                val batch = ArrayList<Event>(MAX_BATCH)
                while (batch.size < MAX_BATCH) {
                    val next = queue.poll() ?: break
                    batch.add(next)
                }
                if (batch.isEmpty()) break
                try {
                    postBatch(token, batch)
                } catch (e: Throwable) {
                    SentryLogcatAdapter.w(TAG, "flush failed, dropping ${batch.size}: ${e.message}")
                }
            }
        }
    }

    private fun postBatch(token: String, batch: List<Event>) {
        val events = JSONArray()
        for (e in batch) {
            val obj = JSONObject()
                .put("kind", e.kind)
                .put("label", e.label)
                .put("ms", e.ms)
            e.meta?.let { m ->
                val metaObj = metaToJson(m)
                if (metaObj != null) obj.put("meta", metaObj)
            }
            events.put(obj)
        }
        val body = JSONObject()
            .put("platform", PLATFORM)
            .put("events", events)
            .toString()
        val url = "${SponicaConfig.SUPABASE_URL}/functions/v1/perf-ingest"
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $token")
            .header("apikey", LivekitTokenClient.SUPABASE_ANON_KEY)
            .header("Content-Type", "application/json")
            .post(body.toRequestBody(jsonMedia))
            .build()
        // execute blocks the calling IO thread, and use closes the response.
        http.newCall(request).execute().use { resp ->
            if (PerfIngestPauseGate.shouldPause(resp.code)) {
                ingestPaused.set(true)
                SentryLogcatAdapter.w(
                    TAG,
                    "perf-ingest quota exhausted (429) — pausing telemetry for this session",
                )
                return
            }
            // Other failure codes are only logged, and the batch is not retried.
            if (!resp.isSuccessful) {
                SentryLogcatAdapter.w(TAG, "perf-ingest HTTP ${resp.code}")
            }
        }
    }

    /**
     * Collapses whitespace runs, so "  tap   home\n" becomes "tap home", then cuts the result to
     * 120 characters.
     */
    private fun sanitizeLabel(label: String): String =
        label.trim().replace(Regex("\\s+"), " ").take(MAX_LABEL)

    private fun metaToJson(meta: Map<String, Any?>): JSONObject? = try {
        val obj = JSONObject()
        for ((k, v) in meta) {
            // Null values become JSON null rather than being omitted; values of any other type are
            // stored as their toString text.
            when (v) {
                null -> obj.put(k, JSONObject.NULL)
                is Number, is Boolean, is String -> obj.put(k, v)
                else -> obj.put(k, v.toString())
            }
        }
        // Meta over 1024 UTF-8 bytes is dropped as a whole, and the event is still sent without
        // it.
        if (obj.toString().toByteArray(Charsets.UTF_8).size <= MAX_META_BYTES) obj else null
    } catch (_: Throwable) {
        null
    }

    private const val MAX_META_BYTES = 1024

    /** Open interaction spans keyed by control name. */
    private val pendingInteractions = ConcurrentHashMap<String, Handle>()

    fun beginInteraction(control: String): Handle {
        val key = control.trim().ifEmpty { "unknown" }
        // An open span for the same control is stopped with superseded=true before the new span
        // replaces it.
        pendingInteractions.remove(key)?.stop(mapOf("superseded" to true))
        val h = start("interaction", "tap:$key")
        pendingInteractions[key] = h
        return h
    }

    fun completeInteraction(control: String, extraMeta: Map<String, Any?>? = null) {
        val key = control.trim().ifEmpty { "unknown" }
        // An unknown or already completed control removes nothing and records nothing.
        pendingInteractions.remove(key)?.stop(extraMeta)
    }
}
