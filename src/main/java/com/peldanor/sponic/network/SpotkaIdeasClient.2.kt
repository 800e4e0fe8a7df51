/*
 * Sends JSON actions to the spotka-ideas edge function and turns each HTTP reply into a Result.
 * convertToInvitation builds the body from the idea's identity fields. post serializes it on the
 * IO dispatcher and adds both auth headers. execute then runs the call and parses either the
 * success type or an error slug. A local failure or a network failure is marked with code -1
 * rather than an HTTP status.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.peldanor.sponic.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Thin client for the spotka-ideas edge function.
 */
class SpotkaIdeasClient(
    private val supabaseUrl: String = BuildConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = BuildConfig.SUPABASE_ANON_KEY,
    private val gson: Gson = Gson()
) {
    private val jsonMedia: MediaType = "application/json".toMediaType()
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // Separate client with longer timeouts for long-running reads.
    private val rankClient: OkHttpClient = client.newBuilder()
        .readTimeout(90, TimeUnit.SECONDS)
        .callTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * execute also uses this type to read the error slug from every failed reply, whatever type
     * the caller asked for.
     */
    data class ActionResponse(
        val ok: Boolean = false,
        val error: String? = null,
        val requires_image_brief: Boolean = false,
        val invitation: SpotkaInvitationsClient.Invitation? = null
    )

    /**
     * Converts a city idea into an invitation. Fails locally with
     * `missing_idea_id` when the idea has no source identity.
     */
    suspend fun convertToInvitation(
        authToken: String,
        cityEventId: String,
        activityId: String
    ): Result<ActionResponse> {
        // When no identity is available, no request is sent.
        val identity = Idea.mutationIdentityFields(cityEventId, activityId)
            ?: return Result.Error(-1, "missing_idea_id", "missing idea source")
        // The identity map is added last, so on a key collision its values override the action
        // fields.
        return post(
            authToken = authToken,
            body = mapOf(
                "action" to "convert_to_invitation",
                "image_brief_capable" to true
            ) + identity,
            klass = ActionResponse::class.java
        )
    }

    private suspend fun <T> post(
        authToken: String,
        body: Map<String, Any?>,
        klass: Class<T>,
        longRead: Boolean = false
    ): Result<T> = withContext(Dispatchers.IO) {
        val payload = gson.toJson(body)
        val req = Request.Builder()
            .url("$supabaseUrl/functions/v1/spotka-ideas")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .post(payload.toRequestBody(jsonMedia))
            .build()
        // Only longRead selects the 90-second read and 120-second call limits; convertToInvitation
        // keeps the default 30-second read.
        execute(req, klass, if (longRead) rankClient else client)
    }

    private fun <T> execute(req: Request, klass: Class<T>, httpClient: OkHttpClient = client): Result<T> {
        return try {
            // use closes the response even if parsing throws.
            httpClient.newCall(req).execute().use { res ->
                val raw = res.body?.string().orEmpty()
                if (!res.isSuccessful) {
                    // An error body that is not JSON or has no error field gives "unknown", and
                    // the raw text is kept as the message.
                    val errSlug = try {
                        gson.fromJson(raw, ActionResponse::class.java)?.error ?: "unknown"
                    } catch (_: Exception) { "unknown" }
                    Result.Error(res.code, errSlug, raw)
                } else {
                    val parsed = gson.fromJson(raw, klass)
                    // Gson returns null for an empty body, so a 2xx reply with no content becomes
                    // "empty_response" instead of Ok.
                    if (parsed == null) Result.Error(res.code, "empty_response", raw)
                    else Result.Ok(parsed)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine is not reported as a network
            // error.
            throw e
        } catch (e: Exception) {
            // Timeouts, I/O failures and malformed success JSON all end here.
            Result.Error(-1, "network_error", e.message)
        }
    }

    data class CalendarResponse(
        val ok: Boolean = false,
        val event: CalendarEvent? = null,
        val error: String? = null
    )

    /**
     * Every property has a default, so Kotlin emits a no-arg constructor and Gson leaves absent
     * keys at these defaults.
     */
    data class CalendarEvent(
        val id: String? = null,
        val title: String? = null,
        val description: String? = null,
        val starts_at: String? = null,
        val ends_at: String? = null,
        val location_text: String? = null,
        val hero_image_url: String? = null,
        val status: String? = null,
        val external_uid: String? = null
    )

    data class DebugModelsConfig(
        val enabled: Boolean = false,
        val match_models: List<Any>? = null,
        val idea_models: List<String>? = null
    )
}
