/*
 * Counts a card impression once the card has stayed visible for a dwell period, deduplicates by
 * invitation and surface within a session, and posts queued impressions as JSON to an edge
 * function. onCardVisible starts a dwell timer and onCardHidden cancels it. When a timer
 * completes, it queues the pair and either flushes at once if the batch is full or schedules a
 * single delayed flush. All mutable state is guarded by the instance monitor, including from
 * coroutines on the IO dispatcher, and reset clears all of it.
 */
package com.peldanor.sponic.network

import com.peldanor.sponic.SponicaConfig
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Visibility-based impression batching via Supabase edge function
 * `spotka-invitation-impressions`. A card counts only after it's been
 * continuously visible for `DWELL_MS`, and impressions are flushed in
 * batches of ≤ `MAX_BATCH` within `FLUSH_INTERVAL_MS`.
 */
class InvitationImpressionsClient(
  private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
  private val supabaseAnonKey: String = SponicaConfig.SUPABASE_ANON_KEY,
  private val http: OkHttpClient = SponicHttp.base.newBuilder()
    .connectTimeout(8, TimeUnit.SECONDS)
    .readTimeout(8, TimeUnit.SECONDS)
    .build(),
) {
  companion object {
    private const val FUNCTION_NAME = "spotka-invitation-impressions"
    private const val DWELL_MS = 1_000L
    private const val FLUSH_INTERVAL_MS = 5_000L
    private const val MAX_BATCH = 20
    val shared = InvitationImpressionsClient()

    /** Drops an in-flight batch + dedup set so a signed-out account doesn't
     *  inherit the previous account's pending impressions. */
    fun resetForAccountChange() {
      shared.reset()
    }
  }

  /** In-flight deferred flush; replaced (cancelled) when full batches flush first. */
  private var flushJob: Job? = null

  /**
   * Sent with every batch; reset replaces it so the next account's impressions are grouped under a
   * new session.
   */
  private var sessionId: String = UUID.randomUUID().toString()
  /**
   * Keys are "invitationId|surface". A key is added only when its dwell timer completes, so a card
   * hidden early can still be counted on a later view.
   */
  private val seen = mutableSetOf<String>()
  private val pending = mutableListOf<Pair<String, String>>()

  // Per-(invitationId|surface) dwell timers. A key with a running timer is not
  // relaunched; the entry is removed when its timer fires or is cancelled.
  private val dwellJobs = mutableMapOf<String, kotlinx.coroutines.Job>()
  private val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO)
  private val jsonMedia = "application/json; charset=utf-8".toMediaType()

  /** Starts the dwell timer for a card that became visible. */
  @Synchronized
  fun onCardVisible(authToken: String?, invitationId: String, surface: String, isViewersOwnCard: Boolean = false) {
    if (authToken.isNullOrBlank() || invitationId.isBlank()) return
    // Owner views are never counted as impressions.
    if (isViewersOwnCard) return
    // The same invitation on a different surface is a separate key, so it can be counted once per
    // surface.
    val key = "$invitationId|$surface"
    if (key in seen) return
    // Already dwelling on this key; don't restart the timer.
    if (dwellJobs.containsKey(key)) return
    val job = scope.launch {
      delay(DWELL_MS)
      // The timer runs on an IO thread, so it takes the same lock as the public methods before
      // touching shared state; a false seen.add stops a key from being queued twice.
      synchronized(this@InvitationImpressionsClient) {
        dwellJobs.remove(key)
        if (!seen.add(key)) return@launch
        pending.add(invitationId to surface)
        // With MAX_BATCH at 20, the 20th queued impression flushes immediately and cancels any
        // scheduled flush. Earlier impressions share one flush scheduled 5 s after the first of
        // them.
        if (pending.size >= MAX_BATCH) {
          flushJob?.cancel()
          flushJob = null
          flushLocked(authToken)
        } else if (flushJob == null) {
          flushJob = scope.launch {
            delay(FLUSH_INTERVAL_MS)
            synchronized(this@InvitationImpressionsClient) {
              // Cleared before flushing so the next queued impression schedules a fresh delayed
              // flush.
              flushJob = null
              flushLocked(authToken)
            }
          }
        }
      }
    }
    dwellJobs[key] = job
  }

  /** Cancels the dwell timer if the card is hidden before it fires. */
  fun onCardHidden(invitationId: String, surface: String) {
    val key = "$invitationId|$surface"
    synchronized(this) {
      dwellJobs.remove(key)?.cancel()
    }
  }

  /** Drops the in-flight dwell set + pending batch + dedup set + session id
   *  so the next account's data starts fresh. Called on account change. */
  @Synchronized
  fun reset() {
    for (job in dwellJobs.values) job.cancel()
    dwellJobs.clear()
    flushJob?.cancel()
    flushJob = null
    pending.clear()
    seen.clear()
    sessionId = UUID.randomUUID().toString()
  }

  /**
   * Runs only while the lock is held. It uses the token captured by the dwell timer that triggered
   * the flush, not a token per impression.
   */
  private fun flushLocked(authToken: String) {
    if (pending.isEmpty()) return
    val batch = pending.take(MAX_BATCH)
    pending.clear()
    val arr = JSONArray()
    for ((id, surface) in batch) {
      arr.put(JSONObject().put("invitation_id", id).put("surface", surface))
    }
    val body = JSONObject()
      .put("session_id", sessionId)
      .put("platform", "android")
      .put("impressions", arr)
    try {
      val req = Request.Builder()
        .url("$supabaseUrl/functions/v1/$FUNCTION_NAME")
        .addHeader("Authorization", "Bearer $authToken")
        .addHeader("apikey", supabaseAnonKey)
        .addHeader("Content-Type", "application/json")
        .post(body.toString().toRequestBody(jsonMedia))
        .build()
      // The response is only closed; its status and body are not inspected.
      scope.launch { runCatching { http.newCall(req).execute().use { } } }
    } catch (_: Exception) {
      // Best-effort; a failed batch is dropped.
    }
  }
}
