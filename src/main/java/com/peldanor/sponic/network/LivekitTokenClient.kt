/*
 * Builds a JSON request for the `livekit-token` edge function, posts it with OkHttp on the IO
 * dispatcher and converts the outcome into a sealed `Result`. HTTP failures and thrown exceptions
 * both become `Result.Error`, so callers branch on the result and never need to catch exceptions.
 * A 2xx body is decoded by Gson into `Response`, whose optional `OrbConfigDto` carries orb
 * settings.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.peldanor.sponic.SponicaConfig
import com.peldanor.sponic.model.InterviewDebugPrompt
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Requests a LiveKit token from the `livekit-token` edge function,
 * authenticating with the user's Google ID token.
 *
 * On non-2xx the `error` field of the JSON body becomes the error code and
 * the raw body is kept as the message.
 */
class LivekitTokenClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = SUPABASE_ANON_KEY,
) {

    private val gson = Gson()
    /**
     * Starts from the shared `SponicHttp.base` client, so its other settings carry over, and sets
     * a 10 s connect timeout and a 15 s read timeout for this call only.
     */
    private val client: OkHttpClient = SponicHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    sealed class Result {
        data class Ok(val response: Response) : Result()
        data class Error(
            val statusCode: Int,
            val errorCode: String,
            val message: String?,
        ) : Result()
    }

    /**
     * Runs on `Dispatchers.IO` because `execute()` blocks the calling thread until the response
     * arrives.
     */
    suspend fun requestToken(
        googleIdToken: String,
        mode: String = "interview",
        room: String? = null,
        interviewLanguage: String? = null,
        interviewType: String = "basic_profile",
        debug: Boolean = false,
        invitationId: String? = null,
        intent: String? = null,
        entryPoint: String? = null,
    ): Result = withContext(Dispatchers.IO) {
        // Every request carries `mode`, `app_version` and `platform`; the optional keys below are
        // added only when they hold a value.
        val body = mutableMapOf<String, Any>(
            "mode" to mode,
            "app_version" to "0.6.395",
            "platform" to "android",
        )
        // `room` and `invitationId` are sent whenever they are non-null, even if blank, whereas
        // language, intent and entry point are also skipped when blank.
        if (room != null) body["room"] = room
        if (!interviewLanguage.isNullOrBlank()) {
            body["interview_language"] = interviewLanguage
        }
        // `basic_profile` is the default, so it is never sent; for example, "basic_profile" leaves
        // the key out, while "deep" adds it.
        if (interviewType != "basic_profile") {
            body["interview_type"] = interviewType
        }
        if (debug) {
            body["debug"] = true
        }
        if (invitationId != null) {
            body["invitation_id"] = invitationId
        }
        if (!intent.isNullOrBlank()) {
            body["intent"] = intent
        }
        if (!entryPoint.isNullOrBlank()) {
            body["entry_point"] = entryPoint
        }

        val request = Request.Builder()
            .url("$supabaseUrl/functions/v1/livekit-token")
            .header("Authorization", "Bearer $googleIdToken")
            .header("apikey", supabaseAnonKey)
            .post(gson.toJson(body).toRequestBody("application/json".toMediaType()))
            .build()

        return@withContext try {
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    // A body of {"error":"expired"} gives "expired"; a non-JSON body or a missing
                    // key gives "unknown".
                    val errCode = try {
                        gson.fromJson(text, Map::class.java)?.get("error")?.toString() ?: "unknown"
                    } catch (_: Exception) { "unknown" }
                    return@use Result.Error(resp.code, errCode, text)
                }
                // If a 2xx body is empty, Gson returns null here and `!!` throws; the catch below
                // turns that into `network_error`.
                val parsed = gson.fromJson(text, Response::class.java)
                Result.Ok(parsed!!)
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e("LivekitTokenClient", "token request failed", e)
            // A status code of -1 marks failures that have no HTTP status, such as timeouts or a
            // 2xx body that fails to parse.
            Result.Error(-1, "network_error", "${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * Property names are snake_case because Gson matches JSON keys to property names when no
     * annotations are present.
     */
    data class Response(
        val url: String,
        val token: String,
        val room: String,
        val identity: String,
        val name: String,
        val mode: String,
        val interview_id: String? = null,
        val interview_language: String? = null,
        val debug_prompt: InterviewDebugPrompt? = null,
        val orb_config: OrbConfigDto? = null,
    )

    /** Orb settings returned with the token; all fields optional. */
    data class OrbConfigDto(
        val variant: String? = null,
        val speed: Double? = null,
        val state_pacing: Map<String, Any?>? = null,
    )

    companion object {
        // Supabase anon key.
        val SUPABASE_ANON_KEY: String = SponicaConfig.SUPABASE_ANON_KEY
    }
}
