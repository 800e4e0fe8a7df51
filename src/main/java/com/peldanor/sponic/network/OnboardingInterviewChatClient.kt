/*
 * Sends JSON action requests to the onboarding-interview-chat edge function and decodes the
 * replies into a Result. Each public method builds a map body, and execute serializes it with Gson
 * and posts it through OkHttp on the IO dispatcher. A non-2xx status becomes Error carrying the
 * server's error code, a thrown exception becomes Error with status -1, and a 2xx reply decodes
 * into Response. While Response decodes, the registered SuggestionSetDeserializer checks any
 * nested suggestion_set. The Gson and OkHttp instances are built once per client and reused by
 * every call.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.peldanor.sponic.SponicaConfig
import com.peldanor.sponic.model.InterviewDebugPrompt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

/**
 * Client for the `onboarding-interview-chat` Supabase edge function. Supports the actions
 * `start`, `message`, `complete` and `suggestions`.
 *
 * Returned shapes mirror the JSON the edge function emits (snake-cased) and are decoded with Gson.
 */
class OnboardingInterviewChatClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = LivekitTokenClient.SUPABASE_ANON_KEY
) {

    /**
     * Registering the adapter here makes every suggestion_set inside a Response pass through
     * SuggestionSetDeserializer while Gson decodes the enclosing object.
     */
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(SuggestionSet::class.java, SuggestionSetDeserializer())
        .create()
    private val json = "application/json".toMediaType()
    /**
     * The 75-second read timeout limits how long one call waits for a reply; when it expires,
     * OkHttp throws and execute returns network_error.
     */
    private val client = SponicHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(75, TimeUnit.SECONDS)
        .build()

    data class Message(val role: String, val content: String, val ts: String? = null)

    /**
     * One suggestion item. Plain [label] for `kind="text"`, with a [slug] for `kind="taxonomy"`.
     */
    data class SuggestionItem(
        val label: String = "",
        val kind: String = "text",
        val slug: String? = null
    )

    /**
     * A suggestion set. [select] is `"single"` or `"multi"`. A set that fails shape validation
     * decodes to null on [Response.suggestion_set].
     */
    data class SuggestionSet(
        val turn_id: String = "",
        val select: String = "single",
        val items: List<SuggestionItem> = emptyList()
    )

    /**
     * Property names match the snake-cased JSON keys exactly, because this Gson instance sets no
     * field naming policy.
     */
    data class Response(
        val ok: Boolean = false,
        val interview_id: String? = null,
        val reply: String? = null,
        val messages: List<Message> = emptyList(),
        val suggestions: List<String> = emptyList(),
        val suggestion_set: SuggestionSet? = null,
        val suggestions_pending: Boolean? = null,
        val completed: Boolean = false,
        val saved: Boolean = false,
        val model_id: String? = null,
        val prompt_name: String? = null,
        val debug_prompt: InterviewDebugPrompt? = null
    )

    /**
     * Error.statusCode holds the HTTP status of a failed reply, or -1 when the call threw before a
     * usable reply came back.
     */
    sealed class Result {
        data class Ok(val response: Response) : Result()
        data class Error(val statusCode: Int, val errorCode: String, val message: String?) : Result()
    }

    suspend fun start(
        authToken: String?,
        language: String?,
        interviewType: String? = "basic_profile",
        debug: Boolean = false,
        /** Sent only when not null or blank. */
        entryPoint: String? = null
    ): Result {
        // Gson does not serialize nulls by default, so a null language leaves interview_language
        // out of the JSON.
        val body = mutableMapOf<String, Any?>(
            "action" to "start",
            "interview_language" to language,
            "app_version" to "0.6.395",
            "platform" to "android"
        )
        // The "basic_profile" type is never sent, and a null type is set but then dropped by Gson,
        // so both leave the type out of the request.
        if (interviewType != "basic_profile") body["interview_type"] = interviewType
        if (debug) body["debug"] = true
        if (!entryPoint.isNullOrBlank()) body["entry_point"] = entryPoint
        return execute(authToken, body)
    }

    suspend fun send(
        authToken: String?,
        interviewId: String?,
        language: String?,
        messages: List<Message>,
        debug: Boolean = false
    ): Result {
        val body = mutableMapOf<String, Any?>(
            "action" to "message",
            "interview_id" to interviewId,
            "interview_language" to language,
            "messages" to messages
        )
        if (debug) body["debug"] = true
        return execute(authToken, body)
    }

    suspend fun complete(
        authToken: String?,
        interviewId: String?,
        language: String?,
        messages: List<Message>,
        debug: Boolean = false
    ): Result {
        val body = mutableMapOf<String, Any?>(
            "action" to "complete",
            "interview_id" to interviewId,
            "interview_language" to language,
            "messages" to messages
        )
        if (debug) body["debug"] = true
        return execute(authToken, body)
    }

    /**
     * Requests suggestions for the given interview.
     */
    suspend fun suggestions(
        authToken: String?,
        interviewId: String?,
        language: String?
    ): Result {
        // Unlike start, this body has no app_version and never a debug flag.
        val body = mapOf(
            "action" to "suggestions",
            "interview_id" to interviewId,
            "interview_language" to language,
            "platform" to "android"
        )
        return execute(authToken, body)
    }

    private suspend fun execute(authToken: String?, body: Map<String, Any?>): Result =
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url("$supabaseUrl/functions/v1/onboarding-interview-chat")
                .header("Authorization", "Bearer $authToken")
                .header("apikey", supabaseAnonKey)
                .post(gson.toJson(body).toRequestBody(json))
                .build()
            try {
                client.newCall(request).execute().use { response ->
                    val raw = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        // A reply of {"error":"rate_limited"} yields "rate_limited". A body that
                        // is not JSON throws and yields "unknown". An empty body makes fromJson
                        // return null, which also gives "unknown".
                        val errorCode = try {
                            val map = gson.fromJson(raw, Map::class.java)
                            map?.get("error")?.toString() ?: "unknown"
                        } catch (_: Exception) {
                            "unknown"
                        }
                        // The whole raw body is kept as the message, so callers can still inspect
                        // it when errorCode is "unknown".
                        Result.Error(response.code, errorCode, raw)
                    } else {
                        val parsed = gson.fromJson(raw, Response::class.java)
                        Result.Ok(parsed)
                    }
                }
            } catch (e: Exception) {
                // This catches transport failures, timeouts and also JSON syntax errors while
                // decoding a successful reply, so all of them report the same code.
                Result.Error(-1, "network_error", e.message)
            }
        }

    /**
     * Lenient decoder for [SuggestionSet]: any malformed set decodes to null rather than
     * failing the enclosing response decode.
     */
    private class SuggestionSetDeserializer : JsonDeserializer<SuggestionSet> {
        /**
         * Returns a trimmed string for primitives only; numbers and booleans come back as their
         * text, while objects, arrays, JSON null and missing keys give null.
         */
        private fun text(o: JsonObject, key: String): String? =
            o.get(key)?.takeIf { it.isJsonPrimitive }?.asString?.trim()

        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): SuggestionSet? {
            val obj = json as? JsonObject ?: return null
            return try {
                val turnId = text(obj, "turn_id") ?: ""
                // A missing select becomes "" and fails the check below. A value of " multi "
                // trims to "multi" and passes.
                val select = text(obj, "select") ?: ""
                if (select != "single" && select != "multi") return null

                // A missing or non-array items value rejects the whole set. Within the array,
                // non-object elements and items with blank labels are dropped one by one.
                val items = (obj["items"] as? JsonArray)?.mapNotNull { el ->
                    val io = el as? JsonObject ?: return@mapNotNull null
                    val label = text(io, "label").orEmpty()
                    if (label.isEmpty()) return@mapNotNull null
                    // Any kind other than exactly "taxonomy", including a missing one, is
                    // normalized to "text".
                    val kind = if (text(io, "kind") == "taxonomy") "taxonomy" else "text"
                    SuggestionItem(
                        label = label,
                        kind = kind,
                        slug = text(io, "slug")?.takeIf { it.isNotEmpty() }
                    )
                } ?: return null
                // For [{"label":" "},{"label":"Tomatoes"}], only the second item survives; if no
                // item survives, the set becomes null.
                if (items.isEmpty()) return null
                SuggestionSet(turn_id = turnId, select = select, items = items)
            } catch (e: Exception) {
                // Any other decode failure also yields null, so the enclosing Response still
                // decodes without a suggestion set.
                null
            }
        }
    }
}
