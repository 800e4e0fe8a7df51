/*
 * Calls one remote function over HTTP with a JSON body holding an "action" field, either to list
 * personas or to set or clear one. The public suspend functions build the payload, hand it to the
 * shared post helper, and map the status code and body text onto the sealed Result type. Thrown
 * exceptions are logged and turned into Result.Error, so callers never see them.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.peldanor.sponic.SponicaConfig
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin client for the `consim-lab-persona` Edge Function. A 403 from the
 * function is reported as [Result.NotConsim].
 */
object LabPersonaClient {

    private val gson = Gson()
    /**
     * Derived from the shared base client with newBuilder, so its other settings carry over and
     * only the timeouts change: 10 seconds to connect and 15 to read.
     */
    private val client = SponicHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Every parameter has a default, so Gson can use the generated no-argument constructor, and
     * fields missing from the JSON keep these defaults.
     */
    data class Persona(
        val id: String = "",
        val slug: String = "",
        val name: String = "",
        val structure_summary: String? = null,
        val interview_type: String = "basic_profile",
        val has_own_prompt: Boolean = false,
        val avatar_url: String? = null,
    )

    data class ListResponse(
        val current_lab_agent_id: String? = null,
        val personas: List<Persona> = emptyList(),
    )

    sealed class Result<out T> {
        data class Ok<out T>(val value: T) : Result<T>()
        data class Error(val message: String) : Result<Nothing>()
        object NotConsim : Result<Nothing>()
    }

    /**
     * The blocking execute runs on the IO dispatcher, and use closes the response. The result is
     * the status code and the body text, or an empty string when there is no body.
     */
    private suspend fun post(authToken: String?, payload: Map<String, Any?>): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            val body = gson.toJson(payload)
                .toRequestBody("application/json".toMediaType())
            val req = Request.Builder()
                .url("${SponicaConfig.SUPABASE_URL}/functions/v1/consim-lab-persona")
                .header("Authorization", "Bearer $authToken")
                .header("apikey", SponicaConfig.SUPABASE_ANON_KEY)
                .post(body)
                .build()
            client.newCall(req).execute().use { resp ->
                resp.code to (resp.body?.string() ?: "")
            }
        }

    /**
     * The catch also covers Gson parse failures of a 2xx body, not only network errors.
     */
    suspend fun list(authToken: String?): Result<ListResponse> = try {
        val (code, raw) = post(authToken, mapOf("action" to "list"))
        when {
            code == 403 -> Result.NotConsim
            code !in 200..299 -> Result.Error("http $code")
            else -> Result.Ok(gson.fromJson(raw, ListResponse::class.java))
        }
    } catch (e: Exception) {
        SentryLogcatAdapter.e("LabPersonaClient", "list failed", e)
        Result.Error(e.message ?: "network error")
    }

    /** Pass personaId = null to send a clear action instead of set. */
    suspend fun set(authToken: String?, personaId: String?): Result<Unit> = try {
        // For example, set(token, null) sends {"action":"clear"}, and set(token, "p1") sends
        // {"action":"set","persona_id":"p1"}.
        val payload: Map<String, Any?> = if (personaId == null) {
            mapOf("action" to "clear")
        } else {
            mapOf("action" to "set", "persona_id" to personaId)
        }
        val (code, raw) = post(authToken, payload)
        when {
            code == 403 -> Result.NotConsim
            // Unlike list, the error message includes the response body, such as "http 500:
            // <body>".
            code !in 200..299 -> Result.Error("http $code: $raw")
            else -> Result.Ok(Unit)
        }
    } catch (e: Exception) {
        SentryLogcatAdapter.e("LabPersonaClient", "set failed", e)
        Result.Error(e.message ?: "network error")
    }
}
