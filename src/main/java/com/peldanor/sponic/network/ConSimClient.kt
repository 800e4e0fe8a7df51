/*
 * Makes authenticated HTTP calls to the backend's persona table and its run and voice-token edge
 * functions, and returns every outcome as a Result instead of throwing. Each call switches to
 * Dispatchers.IO, sends the caller's bearer token together with the anon apikey, and executes the
 * request synchronously. A non-2xx body becomes Result.Error with a code taken by errorCodeOf, a
 * 2xx body is parsed by Gson into Result.Ok, and any thrown exception becomes status -1. The
 * single Gson instance and the single OkHttpClient are shared by all calls.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.peldanor.sponic.SponicaConfig
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin client for the consim-* Edge Functions and the consim_personas REST table.
 *
 * Failures come back as [Result.Error]; transport failures use status -1 and
 * the "network_error" code.
 */
class ConSimClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = LivekitTokenClient.SUPABASE_ANON_KEY,
) {
    private val gson = Gson()
    /**
     * newBuilder keeps the shared base client's settings and overrides only the timeouts: 10 s to
     * connect and 20 s to read.
     */
    private val client = SponicHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    sealed class Result<out T> {
        data class Ok<T>(val value: T) : Result<T>()
        data class Error(val statusCode: Int, val errorCode: String, val message: String?) : Result<Nothing>()
    }

    /**
     * Every field has a default, so Kotlin generates a no-arg constructor and any field missing
     * from the JSON keeps its default; the snake_case names match the JSON keys directly.
     */
    data class Persona(
        val id: String = "",
        val slug: String = "",
        val display_name: String = "",
        val primary_language: String = "",
        val voice_supported: Boolean = true,
        val is_active: Boolean = true,
    )

    data class RunInfo(
        val run_id: String = "",
        val run_code: String? = null,
    )

    data class TurnDetection(
        val type: String = "server_vad",
        val threshold: Double = 0.5,
        val prefix_padding_ms: Int = 300,
        val silence_duration_ms: Int = 600,
    )

    /**
     * For example, a response without sample_rate or turn_detection yields 24000 and server_vad
     * with threshold 0.5.
     */
    data class VoiceToken(
        val token: String = "",
        val expires_at: Long? = null,
        val ws_url: String = "",
        val model: String = "",
        val voice: String = "",
        val instructions: String = "",
        val sample_rate: Int = 24000,
        val turn_detection: TurnDetection = TurnDetection(),
    )

    /** Lists the active personas, ordered by display_order. */
    suspend fun listPersonas(authToken: String): Result<List<Persona>> = withContext(Dispatchers.IO) {
        val url = "$supabaseUrl/rest/v1/consim_personas?select=id,slug,display_name," +
            "primary_language,voice_supported,is_active&is_active=eq.true&order=display_order.asc"
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .get()
            .build()
        try {
            client.newCall(request).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                // Returning from inside use still closes the response before the Error is
                // produced.
                if (!resp.isSuccessful) return@withContext Result.Error(resp.code, errorCodeOf(raw), raw)
                val type = object : TypeToken<List<Persona>>() {}.type
                // Gson returns null for an empty body, so a 200 with no content becomes
                // Ok(emptyList()).
                Result.Ok((gson.fromJson<List<Persona>>(raw, type)) ?: emptyList())
            }
        } catch (e: Exception) {
            // Any exception lands here, including timeouts and JSON syntax errors from parsing a
            // successful body, and all of them are reported as network_error.
            Result.Error(-1, "network_error", "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * startRun, stopRun and voiceToken differ only in function name, payload and result class.
     */
    suspend fun startRun(authToken: String, personaId: String): Result<RunInfo> =
        postJson(authToken, "consim-run-start", mapOf("persona_id" to personaId), RunInfo::class.java)

    suspend fun stopRun(authToken: String, runId: String, reason: String): Result<RunInfo> =
        postJson(authToken, "consim-run-stop", mapOf("run_id" to runId, "reason" to reason), RunInfo::class.java)

    suspend fun voiceToken(authToken: String, personaId: String): Result<VoiceToken> =
        postJson(authToken, "consim-voice-token", mapOf("persona_id" to personaId), VoiceToken::class.java)

    private suspend fun <T> postJson(
        authToken: String,
        fn: String,
        payload: Map<String, Any?>,
        klass: Class<T>,
    ): Result<T> = withContext(Dispatchers.IO) {
        // Gson drops null map values by default, so a null reason is left out of the body.
        val body = gson.toJson(payload).toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("$supabaseUrl/functions/v1/$fn")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .post(body)
            .build()
        try {
            client.newCall(request).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) return@withContext Result.Error(resp.code, errorCodeOf(raw), raw)
                Result.Ok(gson.fromJson(raw, klass))
            }
        } catch (e: Exception) {
            // Failures are logged with the function name; listPersonas does no such logging.
            SentryLogcatAdapter.e("ConSimClient", "$fn failed", e)
            Result.Error(-1, "network_error", "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /** Edge fns return `{"error": "<code>"}`; falls back to "unknown". */
    private fun errorCodeOf(raw: String): String = try {
        @Suppress("UNCHECKED_CAST")
        val map = gson.fromJson(raw, Map::class.java) as? Map<String, Any?>
        // For example, {"error":"persona_not_found"} gives "persona_not_found", a numeric error 42
        // gives "42.0", and an empty body or a JSON array gives "unknown".
        map?.get("error")?.toString() ?: "unknown"
    } catch (e: Exception) {
        "unknown"
    }
}
