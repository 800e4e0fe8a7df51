/*
 * Sends member feedback requests for an interview or other session context to a backend function
 * and turns each reply into a typed success or error value. Both public methods build a
 * string-keyed map for one action, add the context keys `session_kind`, `context_id` and
 * `session_key`, and hand the map to `post`. `post` serializes the map with Gson, sends it on the
 * tuned OkHttp client, and decodes the body into the caller's response class. The suspend methods
 * move the blocking call onto `Dispatchers.IO`, so callers may invoke them from the main thread.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.peldanor.sponic.SponicaConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Edge-function client for `member-feedback`: action-discriminated POST of a JSON body to
 * `${SUPABASE_URL}/functions/v1/member-feedback` with `Authorization` + `apikey`, wrapped in
 * [Result], never throwing past the boundary.
 *
 * Actions, each scoped to a context row via `session_kind`, `context_id` and `session_key`:
 *   - `get_interview_feedback`    → the stored feedback row, or none.
 *   - `record_interview_feedback` → submits the member's feedback.
 */
class MemberFeedbackClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = SponicaConfig.SUPABASE_ANON_KEY,
) {
    /**
     * One Gson instance serves both directions: it serializes outgoing payload maps and decodes
     * reply bodies into the response classes.
     */
    private val gson = Gson()

    /**
     * Derived from the shared base client through `newBuilder`, so it reuses that client's
     * connection pool while allowing 10 s to connect and 20 s to read.
     */
    private val client: OkHttpClient = SponicHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * `Ok` carries the decoded body. `Error` carries the HTTP status, or -1 when the request or
     * decoding threw. Callers must handle both branches because nothing is thrown out of `post`.
     */
    sealed class Result<out T> {
        data class Ok<T>(val data: T) : Result<T>()
        data class Error(val statusCode: Int, val errorCode: String, val message: String?) : Result<Nothing>()
    }

    /**
     * Every field is nullable with a default, so keys missing from the reply stay null. The
     * snake_case property names match the JSON keys that Gson binds by field name.
     */
    data class Feedback(
        val id: String? = null,
        val feedback_id: String? = null,
        val status: String? = null,
        val interview_id: String? = null,
        val body: String? = null,
        val overall: String? = null,
        val understanding: String? = null,
        val naturalness: String? = null,
        val usefulness: String? = null,
        val language_adherence: String? = null,
        val language_quality: String? = null,
        val issues: List<String>? = null,
        val issue_detail: String? = null,
        val worked_well: String? = null,
        val needs_improvement: String? = null,
        val platform: String? = null,
        val created_at: String? = null,
    )

    /**
     * For the get action the row sits one level down, under `data.feedback`, and is null when
     * nothing is stored.
     */
    data class GetData(val feedback: Feedback? = null)
    data class GetResponse(val ok: Boolean = false, val data: GetData? = null)

    // `data` is the feedback row itself, not wrapped under `feedback`.
    data class RecordResponse(val ok: Boolean = false, val data: Feedback? = null)

    /** The stored feedback for the session, or `feedback=null` when none; `interview_id` is only sent for interview sessions. */
    suspend fun getInterviewFeedback(
        authToken: String,
        interviewId: String,
        sessionKind: String = "interview",
        contextId: String = interviewId,
        sessionKey: String = interviewId,
        sessionIntent: String? = null,
    ): Result<GetResponse> = withContext(Dispatchers.IO) {
        val body = mutableMapOf<String, Any?>(
            "action" to "get_interview_feedback",
        )
        /**
         * For any other session kind the request omits `interview_id` and relies only on the three
         * context keys.
         */
        if (sessionKind == "interview") body["interview_id"] = interviewId
        body["session_kind"] = sessionKind
        body["context_id"] = contextId
        body["session_key"] = sessionKey
        /**
         * When `sessionIntent` is null the key is left out of the body entirely.
         */
        if (sessionIntent != null) body["session_intent"] = sessionIntent
        post(authToken, body, GetResponse::class.java)
    }

    /**
     * Record the member's feedback. The optional free-text fields are only included when non-blank,
     * cut to 2000 characters (the language code to 16).
     */
    suspend fun recordInterviewFeedback(
        authToken: String,
        interviewId: String,
        interviewMode: String,
        overall: String?,
        understanding: String?,
        naturalness: String?,
        usefulness: String?,
        languageAdherence: String?,
        languageQuality: String?,
        issues: List<String>?,
        issueDetail: String? = null,
        workedWell: String? = null,
        needsImprovement: String? = null,
        platform: String = "android",
        language: String? = null,
        sessionKind: String = "interview",
        contextId: String = interviewId,
        sessionKey: String = interviewId,
        sessionIntent: String? = null,
    ): Result<RecordResponse> = withContext(Dispatchers.IO) {
        val body = mutableMapOf<String, Any?>(
            "action" to "record_interview_feedback",
        )
        if (sessionKind == "interview") body["interview_id"] = interviewId
        body["session_kind"] = sessionKind
        body["context_id"] = contextId
        body["session_key"] = sessionKey
        if (sessionIntent != null) body["session_intent"] = sessionIntent
        // Both the questionnaire tag and the interview mode are sent on every record call.
        body["questionnaire"] = "interview_team_v1"
        body["interview_mode"] = interviewMode
        // Ratings are checked only for null, so an empty-string rating is still sent. The
        // free-text fields further down also drop blank values.
        if (overall != null) body["overall"] = overall
        if (understanding != null) body["understanding"] = understanding
        if (naturalness != null) body["naturalness"] = naturalness
        if (usefulness != null) body["usefulness"] = usefulness
        if (languageAdherence != null) body["language_adherence"] = languageAdherence
        if (languageQuality != null) body["language_quality"] = languageQuality
        body["issues"] = issues
        body["platform"] = platform
        // For example, a 2500-character note is sent as its first 2000 characters, and a note of
        // only spaces is omitted.
        workedWell?.takeIf { it.isNotBlank() }?.let { body["worked_well"] = it.take(2000) }
        needsImprovement?.takeIf { it.isNotBlank() }?.let { body["needs_improvement"] = it.take(2000) }
        issueDetail?.takeIf { it.isNotBlank() }?.let { body["issue_detail"] = it.take(2000) }
        // A language value is cut to at most 16 characters, so a longer tag is sent as its first
        // 16.
        language?.takeIf { it.isNotBlank() }?.let { body["language"] = it.take(16) }
        post(authToken, body, RecordResponse::class.java)
    }

    private fun <T> post(authToken: String, payload: Map<String, Any?>, clazz: Class<T>): Result<T> {
        // The body is always sent as JSON. The bearer token identifies the member, and the
        // `apikey` header carries the anon key.
        val body = gson.toJson(payload).toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("$supabaseUrl/functions/v1/member-feedback")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .post(body)
            .build()
        return try {
            // `use` closes the response on every path, including the early `return@use` from the
            // error branch.
            client.newCall(request).execute().use { response ->
                val raw = response.body?.string() ?: ""
                if (!response.isSuccessful) {
                    // When a non-2xx body is JSON with a non-blank `error`, that value is used.
                    // Otherwise the code falls back to `http_<code>`; for example, a 502 with an
                    // HTML body yields "http_502" with a null message.
                    val errorCode = runCatching { JSONObject(raw).optString("error").takeIf { it.isNotBlank() } }
                        .getOrNull() ?: "http_${response.code}"
                    val humanMessage = runCatching { JSONObject(raw).optString("message").takeIf { it.isNotBlank() } }
                        .getOrNull()
                    return@use Result.Error(response.code, errorCode, humanMessage)
                }
                val parsed = gson.fromJson(raw, clazz)
                // A successful reply with an empty body decodes to null and becomes
                // `empty_response` rather than `Ok`.
                if (parsed == null) Result.Error(response.code, "empty_response", null)
                else Result.Ok(parsed)
            }
        } catch (e: Exception) {
            // This catch covers any exception raised inside the try, including connection
            // failures, timeouts and decode errors, and reports it with status -1.
            Result.Error(-1, "network_error", e.message)
        }
    }
}
