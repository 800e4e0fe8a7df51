/*
 * Reports app foreground activity to a remote RPC endpoint and caches the per-platform counts it
 * returns. onForeground runs under a mutex, reads the current generation and calls send, which
 * posts JSON on the IO dispatcher, parses the first row of the response array and stores usage
 * only if the generation is unchanged. reset bumps that generation and clears the open and resume
 * state, so responses from requests started earlier are dropped.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.peldanor.sponic.SponicaConfig
import io.sentry.android.core.SentryLogcatAdapter
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Records Android app opens/resumes through the record_app_activity RPC and keeps
 * the combined open counts it returns. An "open" is recorded once per process,
 * a "resume" only after 10+ minutes since the last recording. Network errors are
 * logged and swallowed. The lock and generation counter prevent duplicate or
 * cross-account writes.
 */
object AppUsageRecorder {

    private const val TAG = "AppUsageRecorder"
    /**
     * 10 × 60 × 1000 = 600,000 ms; after a recording at time t, a foreground at t+9 min sends
     * nothing and one at t+10 min sends a resume.
     */
    private const val RESUME_EVERY_MS = 10 * 60 * 1000L

    /**
     * Every field has a default, so Kotlin also generates a no-argument constructor and a response
     * row missing a count leaves it at 0.
     */
    data class Usage(
        @SerializedName("web_opens") val webOpens: Int = 0,
        @SerializedName("ios_opens") val iosOpens: Int = 0,
        @SerializedName("android_opens") val androidOpens: Int = 0,
        @SerializedName("visits") val visits: Int = 0,
    )

    private val gson = Gson()

    /**
     * Copies the shared base client's configuration and overrides only the connect and read
     * timeouts; it is built on the first send.
     */
    private val client: OkHttpClient by lazy {
        SponicHttp.base.newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    // Serializes onForeground() calls so concurrent calls can't double-record
    // an open before `openRecorded` lands.
    private val lock = Mutex()

    // Bumps on reset() so a response from before a reset can't commit its counts.
    private val generation = AtomicInteger(0)

    @Volatile
    private var openRecorded = false
    @Volatile
    private var lastSentAtMs = 0L
    // One id per in-memory process lifetime, sent with each open. Recreated on reset().
    private fun newOpenId(): String = UUID.randomUUID().toString()
    @Volatile
    private var openId = newOpenId()

    /** Latest combined counts; null until the first successful fetch. */
    @Volatile
    var usage: Usage? = null
        private set

    /**
     * Records the process open once, then a resume only if it's been 10+ minutes
     * since the last recording. Does nothing for a blank token.
     */
    suspend fun onForeground(authToken: String) {
        // The early return below is a non-local return from the inline withLock, so the mutex is
        // still released.
        lock.withLock {
            if (authToken.isBlank()) return
            val gen = generation.get()
            if (!openRecorded) {
                // The open only counts as recorded if send committed and no reset happened
                // afterwards; otherwise the next onForeground retries the open with the same
                // openId.
                if (send(kind = "open", authToken, gen, openId = openId) && gen == generation.get()) {
                    openRecorded = true
                }
            } else if (System.currentTimeMillis() - lastSentAtMs >= RESUME_EVERY_MS) {
                // The result is ignored, because send has already stamped lastSentAtMs, so even a
                // failed resume waits another full interval.
                send(kind = "resume", authToken, gen)
            }
        }
    }

    /** Clears state so the next account starts clean and may record a fresh open.
     *  Bumps the generation *first* so any in-flight fetch for the previous
     *  account is discarded rather than written over the new account's counts. */
    fun reset() {
        // reset takes no lock, so an onForeground already holding the mutex keeps its older gen
        // and cannot commit once this increment lands.
        generation.incrementAndGet()
        openId = newOpenId()
        openRecorded = false
        usage = null
        lastSentAtMs = 0L
    }

    /** RPC wrapper; returns whether the operation committed. */
    private suspend fun send(kind: String, authToken: String, gen: Int, openId: String? = null): Boolean =
        withContext(Dispatchers.IO) {
            // The stamp is set before the request, so the resume interval counts from the attempt,
            // whether or not it succeeds.
            lastSentAtMs = System.currentTimeMillis()
            val body = gson.toJson(
                mapOf(
                    "p_platform" to "android",
                    "p_kind" to kind,
                    "p_open_id" to openId,
                ),
            ).toRequestBody("application/json".toMediaType())
            val request = Request.Builder()
                .url("${SponicaConfig.SUPABASE_URL}/rest/v1/rpc/record_app_activity")
                .header("Authorization", "Bearer $authToken")
                .header("apikey", SponicaConfig.SUPABASE_ANON_KEY)
                .post(body)
                .build()
            try {
                client.newCall(request).execute().use { resp ->
                    val text = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) {
                        SentryLogcatAdapter.w(TAG, "$kind failed: ${resp.code}")
                        return@withContext false
                    }
                    // Malformed JSON, an empty array or a null result yields false and leaves
                    // usage unchanged.
                    val updated = runCatching {
                        gson.fromJson(text, Array<Usage>::class.java)?.firstOrNull()
                    }.getOrNull() ?: return@withContext false
                    // Checked after parsing, just before the write, to shrink the window in which
                    // a reset could slip between the check and the store.
                    if (gen != generation.get()) return@withContext false // stale response
                    usage = updated
                    return@withContext true
                }
            } catch (e: Exception) {
                // A timeout, a connection failure or any other exception ends as false instead of
                // propagating to the caller.
                SentryLogcatAdapter.w(TAG, "$kind error: ${e.message}")
                false
            }
        }
}
