/*
 * Sends voice telemetry to one Supabase edge function, either as a captured batch of samples or as
 * a skipped or failed outcome. upload turns a buffer snapshot and device metadata into JSON.
 * reportSkipped and reportFailed both go through reportOutcome. All three check their ids on the
 * IO dispatcher and then call postJson, which sends the authenticated POST and reduces any
 * response or exception to a Boolean. The class keeps no mutable state beyond its HTTP client.
 */
package com.peldanor.sponic.network

import com.peldanor.sponic.SponicaConfig
import com.peldanor.sponic.push.VoiceTelemetryBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Uploads captured voice telemetry samples to `voice-telemetry-upload`. Best-effort; failures yield false.
 */
class VoiceTelemetryClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = LivekitTokenClient.SUPABASE_ANON_KEY,
) {
    /**
     * Built from the shared SponicHttp.base through newBuilder, so it shares that client's
     * connection pool and dispatcher and changes only the connect and read timeouts.
     */
    private val client = SponicHttp.base.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    suspend fun upload(
        authToken: String,
        requestId: String,
        resultId: String,
        snapshot: VoiceTelemetryBuffer.Snapshot,
        metadata: Metadata,
    ): Boolean = withContext(Dispatchers.IO) {
        // A blank token or id returns false without making any network call.
        if (authToken.isBlank() || requestId.isBlank() || resultId.isBlank()) return@withContext false
        // An empty snapshot also returns false, so a captured status is never sent without
        // samples.
        if (snapshot.samples.isEmpty()) return@withContext false
        // Each sample becomes a compact object. The three percentages are clamped to 0..100, so a
        // mic of 130 is sent as 100 and -5 as 0, and the two booleans are sent as 1 or 0.
        val samplesJson = JSONArray().apply {
            snapshot.samples.forEach { sample ->
                put(
                    JSONObject()
                        .put("t", sample.t)
                        .put("mic", sample.mic.coerceIn(0, 100))
                        .put("lp", sample.lp.coerceIn(0, 100))
                        .put("ls", if (sample.ls) 1 else 0)
                        .put("ra", sample.ra.coerceIn(0, 100))
                        .put("rs", if (sample.rs) 1 else 0),
                )
            }
        }
        // A null roomName is sent as an empty string. Each metadata string is cut to a fixed
        // length, so a 100-character appVersion keeps only its first 80 characters.
        val body = JSONObject()
            .put("request_id", requestId)
            .put("result_id", resultId)
            .put("device_instance_id", metadata.deviceInstanceId)
            .put("status", "captured")
            .put("room_name", snapshot.roomName ?: "")
            .put("samples", samplesJson)
            .put("app_version", metadata.appVersion.take(80))
            .put("app_build", metadata.appBuild.take(40))
            .put("source_commit", metadata.sourceCommit.take(80))
            .put("os_version", metadata.osVersion.take(64))
            .toString()
        postJson(authToken, body)
    }

    suspend fun reportSkipped(
        authToken: String,
        requestId: String,
        resultId: String,
        deviceInstanceId: String,
        reason: String,
    ): Boolean = reportOutcome(authToken, requestId, resultId, deviceInstanceId, "skipped", reason)

    suspend fun reportFailed(
        authToken: String,
        requestId: String,
        resultId: String,
        deviceInstanceId: String,
        reason: String,
    ): Boolean = reportOutcome(authToken, requestId, resultId, deviceInstanceId, "failed", reason)

    private suspend fun reportOutcome(
        authToken: String,
        requestId: String,
        resultId: String,
        deviceInstanceId: String,
        status: String,
        reason: String,
    ): Boolean = withContext(Dispatchers.IO) {
        if (authToken.isBlank() || requestId.isBlank() || resultId.isBlank()) return@withContext false
        val body = JSONObject()
            .put("request_id", requestId)
            .put("result_id", resultId)
            .put("device_instance_id", deviceInstanceId)
            .put("status", status)
        // Only one of skip_reason or error_message is set, chosen by status, and reason is capped
        // at 120 characters.
        if (status == "skipped") body.put("skip_reason", reason.take(120))
        else body.put("error_message", reason.take(120))
        postJson(authToken, body.toString())
    }

    private fun postJson(authToken: String, json: String): Boolean {
        val request = Request.Builder()
            .url("$supabaseUrl/functions/v1/voice-telemetry-upload")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .header("Content-Type", "application/json")
            .post(json.toRequestBody("application/json".toMediaType()))
            .build()
        // Any exception, such as a network error or timeout, becomes false, and so does a non-2xx
        // response. use closes the response either way.
        return runCatching {
            client.newCall(request).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }

    data class Metadata(
        val deviceInstanceId: String,
        val appVersion: String,
        val appBuild: String,
        val sourceCommit: String,
        val osVersion: String,
    )
}
