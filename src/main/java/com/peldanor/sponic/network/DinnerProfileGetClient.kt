/*
 * Talks to the dinner-profile-get edge function of the configured Supabase project, reading a
 * user's interview profile with a GET or changing it with a POST whose JSON body names an action.
 * Every public method funnels into execute, which picks the UI language, builds the URL and
 * headers, runs the blocking call on the IO dispatcher and folds the reply into a Result.
 * Response, InterviewInfo and TranscriptTurn use the snake_case JSON field names as property names
 * so Gson can map the reply onto them directly.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.peldanor.sponic.SponicaConfig
import com.peldanor.sponic.model.SpotkaUiLocale
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class DinnerProfileGetClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = LivekitTokenClient.SUPABASE_ANON_KEY,
) {
    private val gson = Gson()
    private val json = "application/json".toMediaType()
    /**
     * Built from the shared SponicHttp.base client with only the timeouts overridden. A reply
     * slower than 60 seconds fails the call and surfaces as a network_error Result.
     */
    private val client = SponicHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    data class Response(
        val interviews: List<InterviewInfo> = emptyList(),
        val selected_interview_id: String? = null,
        val last_interaction_mode: String? = null,
        val transcript: List<TranscriptTurn> = emptyList(),
        val summary: String? = null,
        val interview_started_at: String? = null,
        val interview_ended_at: String? = null,
        val resummarized: Boolean = false,
    )

    data class InterviewInfo(
        val id: String = "",
        val source_id: String? = null,
        val kind: String = "",
        val modality: String? = null,
        val label: String = "",
        val agent_name: String? = null,
        val status: String? = null,
        val started_at: String? = null,
        val completed_at: String? = null,
        val duration_seconds: Int? = null,
        val summary_generated_at: String? = null,
        val summary: String? = null,
        val completeness: Int? = null,
        val should_extend: Boolean = false,
        val extend_suggestion: String? = null,
        val profile_completion_user_prompt: String? = null,
        val profile_completion_segments: List<ProfileReflectionSegmentWire>? = null,
        val transcript: List<TranscriptTurn> = emptyList(),
        val transcript_count: Int = 0,
        val excluded_turn_ids: List<String> = emptyList(),
        val edited_turns: Map<String, String> = emptyMap(),
    )

    data class TranscriptTurn(
        val id: String = "",
        val speaker: String? = null,
        val text: String? = null,
        val ts: String? = null,
        val excluded: Boolean = false,
        val edited: Boolean = false,
    )

    /**
     * Callers branch on this instead of catching exceptions. Error.statusCode is the HTTP status,
     * or -1 when no usable reply was obtained.
     */
    sealed class Result {
        data class Ok(val response: Response) : Result()
        data class Error(val statusCode: Int, val errorCode: String, val message: String?) : Result()
    }

    /**
     * Passing a null body is what makes execute send a GET rather than a POST.
     */
    suspend fun fetchProfile(googleIdToken: String?, uiLanguage: String? = null): Result =
        execute(googleIdToken, null, uiLanguage)

    /**
     * Every mutating call is a POST to the same URL, told apart only by the "action" key in its
     * body.
     */
    suspend fun resetOnboarding(
        googleIdToken: String?,
        reason: String? = "android_redo_interview",
        uiLanguage: String? = null,
    ): Result = execute(
        googleIdToken,
        mapOf("action" to "reset_onboarding", "reason" to reason),
        uiLanguage,
    )

    /** Saves excluded and edited transcript turns for a specific interview. */
    suspend fun saveReview(
        googleIdToken: String?,
        interviewId: String?,
        excludedTurnIds: List<String>?,
        editedTurns: Map<String, String>? = emptyMap(),
        uiLanguage: String? = null,
    ): Result = execute(
        googleIdToken,
        mapOf(
            "action" to "save_review",
            "interview_id" to interviewId,
            "excluded_turn_ids" to excludedTurnIds,
            "edited_turns" to editedTurns,
        ),
        uiLanguage,
    )

    /** Rebuilds the summary for *interviewId* from the included and excluded turns. */
    suspend fun resummarize(
        googleIdToken: String?,
        interviewId: String?,
        includedTurnIds: List<String>?,
        excludedTurnIds: List<String>?,
        uiLanguage: String? = null,
    ): Result = execute(
        googleIdToken,
        mapOf(
            "action" to "resummarize",
            "interview_id" to interviewId,
            "included_turn_ids" to includedTurnIds,
            "excluded_turn_ids" to excludedTurnIds,
        ),
        uiLanguage,
    )

    private suspend fun execute(
        googleIdToken: String?,
        body: Map<String, Any?>?,
        uiLanguage: String?,
    ): Result = withContext(Dispatchers.IO) {
        // An explicit language wins after trimming, so " de " becomes "de". A blank one falls back
        // to the current app locale. If both are blank, lang stays null and neither the query
        // parameter nor the header is sent.
        val lang = uiLanguage?.trim()?.takeIf { it.isNotEmpty() }
            ?: SpotkaUiLocale.current.language.takeIf { it.isNotBlank() }
        val url = buildString {
            append("$supabaseUrl/functions/v1/dinner-profile-get")
            if (lang != null) {
                append("?ui_language=")
                // Encoded as a query value so any characters in the language tag cannot break the
                // URL.
                append(URLEncoder.encode(lang, Charsets.UTF_8.name()))
            }
        }
        val requestBuilder = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $googleIdToken")
            .header("apikey", supabaseAnonKey)
        if (lang != null) {
            requestBuilder.header("x-sponic-ui-language", lang)
        }
        // A null body sends a GET. Otherwise the map is serialized to JSON and sent as the POST
        // body.
        val request = (
            if (body == null) {
                requestBuilder.get().build()
            } else {
                requestBuilder.post(gson.toJson(body).toRequestBody(json)).build()
            }
            )
        try {
            client.newCall(request).execute().use { resp ->
                val rawBody = resp.body?.string() ?: ""
                if (!resp.isSuccessful) {
                    var code = "unknown"
                    try {
                        @Suppress("UNCHECKED_CAST")
                        val map = gson.fromJson(rawBody, Map::class.java) as? Map<String, Any?>
                        code = map?.get("error")?.toString() ?: code
                    } catch (_: Exception) {}
                    // Returns from the use block only, which still closes the response before the
                    // Result leaves execute.
                    return@use Result.Error(resp.code, code, rawBody)
                }
                val parsed = gson.fromJson<Response>(rawBody, Response::class.java)
                Result.Ok(parsed)
            }
        } catch (e: Exception) {
            // Also catches failures while parsing a successful body, so those too are reported as
            // -1 with "network_error".
            Result.Error(-1, "network_error", e.message)
        }
    }
}
