/*
 * Wraps the messaging backend's HTTP functions in suspend calls that each return a Result instead
 * of throwing. Every public method builds a JSON body as a map and hands it to the private
 * execute. execute posts it to the function's path under the Supabase URL with the bearer token
 * and anon key, then decodes the reply into the matching DTO with one shared Gson instance. That
 * Gson carries a lenient SuggestedRoute decoder, so bad routes inside thread messages become nulls
 * that ThreadMessage.resolvedRoutes later filters out. Network work always runs on Dispatchers.IO,
 * and the client keeps no per-user state because the token is supplied on every call.
 */
package com.peldanor.sponic.network

import android.util.Base64
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.peldanor.sponic.SponicaConfig
import com.peldanor.sponic.model.AppRoutes
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Thin HTTP client for the `messages-*` Supabase Edge Functions
 * (plain OkHttp + Gson).
 *
 * Auth: pass the user's current access token.
 */
class MessagingClient(
    internal val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    internal val supabaseAnonKey: String = LivekitTokenClient.SUPABASE_ANON_KEY,
) {
    // A tolerant SuggestedRoute decoder: a malformed route decodes to
    // null instead of failing the whole response.
    internal val gson = GsonBuilder()
        .registerTypeAdapter(SuggestedRoute::class.java, SuggestedRouteDeserializer())
        .create()
    /**
     * Content type for every request body; all calls, uploads included, send JSON.
     */
    private val json = "application/json".toMediaType()
    // Derived from the shared SponicHttp base client, with a 10s
    // connect timeout and a 75s read timeout.
    internal val client: OkHttpClient = SponicHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(75, TimeUnit.SECONDS)
        .build()

    // MARK: - Public result types

    sealed class Result<out T> {
        // Holds a 2xx body decoded into the DTO type the caller asked for.
        data class Ok<T>(val data: T) : Result<T>()
        // Holds the HTTP status and the server's error code. When no usable response arrived,
        // statusCode is -1 and errorCode is network_error. message holds the raw response text or
        // the exception message. Being Result<Nothing>, it fits any Result<T> through the out
        // variance.
        data class Error(val statusCode: Int, val errorCode: String, val message: String?) : Result<Nothing>()
    }

    // MARK: - Request/response DTOs

    data class ListResponse(
        val fern_avatar_url: String? = null,
        val conversations: List<ConversationSummary>? = null,
    )

    /**
     * Every property has a default, so Kotlin emits a no-argument constructor that Gson uses, and
     * fields missing from the JSON keep these defaults, such as kind member and unread_count 0.
     * The snake_case names match the wire keys directly because no naming policy is set on the
     * Gson builder; the same holds for every DTO here.
     */
    data class ConversationSummary(
        val conversation_id: String = "",
        val kind: String = "member",
        val app: String? = null,
        val title: String? = null,
        val last_message_at: String? = null,
        val event_source: String? = null,
        val event_id: String? = null,
        val other: Other = Other(),
        val last_message: LastMessage? = null,
        val unread_count: Int = 0,
    )

    /**
     * The counterpart shown in a conversation or thread; name falls back to an empty string when
     * the key is absent.
     */
    data class Other(
        val app_user_id: String? = null,
        val name: String = "",
        val avatar_url: String? = null,
        val job_title: String? = null,
        val shared_context: SharedContext? = null,
    )

    data class SharedContext(
        val kind: String = "gathering",
        val label: String = "",
    )

    data class LastMessage(
        val body: String = "",
        val created_at: String? = null,
        val from_self: Boolean = false,
        val sender_name: String? = null,
        val original_language: String? = null,
        val original_language_flag: String? = null,
        val translated: Boolean = false,
    )

    // MARK: - Unread count

    /** `messages-unread-count` response. */
    data class UnreadCountResponse(
        val unread_count: Int = 0,
    )

    /** Fetches the number of unread messages. */
    suspend fun unreadCount(authToken: String): Result<UnreadCountResponse> =
        execute(authToken, fn = "messages-unread-count", body = emptyMap(), clazz = UnreadCountResponse::class.java)

    // MARK: - Library media

    /** One photo in the member's media library. */
    data class LibraryMediaItem(
        val id: String = "",
        val url: String = "",
        val mime: String = "",
        val width: Int? = null,
        val height: Int? = null,
        val created_at: String? = null,
        val conversation_id: String = "",
        val message_id: String = "",
        val from_self: Boolean = false,
        val sender_name: String = "",
    )

    /**
     * items defaults to an empty list when the key is absent from the reply.
     */
    data class LibraryMediaResponse(
        val items: List<LibraryMediaItem> = emptyList(),
    )

    /** `action: list` — the member's library photos. */
    suspend fun listLibraryMedia(authToken: String, limit: Int = 100): Result<LibraryMediaResponse> =
        execute(
            authToken, fn = "messages-media",
            body = mapOf("action" to "list", "limit" to limit),
            clazz = LibraryMediaResponse::class.java,
        )

    /**
     * Decoded from hideLibraryMedia's reply; hidden defaults to an empty list when the key is
     * absent.
     */
    data class LibraryMediaHideResponse(
        val hidden: List<String> = emptyList(),
    )

    /** `action: hide` — hides the given attachments from the media library. */
    suspend fun hideLibraryMedia(
        authToken: String,
        attachmentIds: List<String>,
    ): Result<LibraryMediaHideResponse> =
        execute(
            authToken, fn = "messages-media",
            body = mapOf("action" to "hide", "attachment_ids" to attachmentIds),
            clazz = LibraryMediaHideResponse::class.java,
        )

    // MARK: - Thread

    data class ThreadResponse(
        val conversation_id: String = "",
        val kind: String = "member",
        val other: Other = Other(),
        val messages: List<ThreadMessage>? = null,
        val has_more: Boolean = false,
        val next_before: String? = null,
    )

    /**
     * A message as returned by messages-thread and as fern_reply inside SendResponse. The route
     * fields go through SuggestedRouteDeserializer, so suggested_routes can hold null entries and
     * suggested_route can be null even when the server sent something.
     */
    data class ThreadMessage(
        val id: String = "",
        val body: String = "",
        val display_body: String? = null,
        val original_language: String? = null,
        val original_language_flag: String? = null,
        val original_language_name: String? = null,
        val translated: Boolean = false,
        val created_at: String? = null,
        val from_self: Boolean = false,
        val read: Boolean = false,
        val attachment: Attachment? = null,
        val link_preview: LinkPreview? = null,
        // Single in-app navigation target; null when the message has none.
        val suggested_route: SuggestedRoute? = null,
        // Invite card attached to the message, if any.
        val card: InviteCard? = null,
        // Several navigation targets. Read through [resolvedRoutes],
        // which also falls back to the singular `suggested_route`.
        val suggested_routes: List<SuggestedRoute>? = null,
        // Suggested form draft, if any.
        val suggested_form: SuggestedForm? = null,
        // Inline media suggestion, if any.
        val suggested_media: SuggestedMedia? = null,
    ) {
        /** The openable navigator routes of this message, capped at 3.
         *  Falls back to `suggested_route` when the list has none
         *  openable. Empty = no route. */
        fun resolvedRoutes(): List<SuggestedRoute> {
            // Nulls come from the route decoder rejecting an entry, so they are dropped before the
            // openable test. Example: [null, A, B with a blank label, C, D] leaves [A, C, D] when
            // A, C and D pass AppRoutes.isComplete.
            val multi = (suggested_routes ?: emptyList()).filterNotNull().filter { isOpenable(it) }
            if (multi.isNotEmpty()) {
                // Only the first three openable routes are kept, in server order; a fourth or
                // later one is dropped.
                return multi.take(3)
            }
            // The singular field is consulted only when no list entry was openable, and it must
            // pass the same test.
            val single = suggested_route?.takeIf { isOpenable(it) }
            return if (single != null) listOf(single) else emptyList()
        }

        // A route is openable with a key, a label and a complete params set.
        private fun isOpenable(route: SuggestedRoute): Boolean =
            !route.key.isBlank() && !route.label.isBlank() &&
                AppRoutes.isComplete(route.key, route.params ?: emptyMap())
    }

    /**
     * Built either by SuggestedRouteDeserializer, which trims key and label and turns empty params
     * into null, or directly with these defaults.
     */
    data class SuggestedRoute(
        val key: String = "",
        val params: Map<String, String>? = null,
        val label: String = "",
    )

    /**
     * Tolerant decoder for [SuggestedRoute]. Returns null for a missing
     * key or label, or for any malformed field, instead of throwing, so
     * one bad route never takes its whole response with it. Only
     * primitive `params` values are kept; an empty set becomes null.
     */
    private class SuggestedRouteDeserializer : JsonDeserializer<SuggestedRoute> {
        /**
         * Gson calls this for each SuggestedRoute position, including list items and
         * InviteCard.route. A null return stores null at that position instead of aborting the
         * parse.
         */
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext,
        ): SuggestedRoute? {
            // Anything other than an object, such as a string, an array or a JSON null, is
            // rejected up front.
            val obj = json as? JsonObject ?: return null
            return try {
                // A key that is a JSON null, object or array fails the primitive check and becomes
                // empty. Numbers and booleans are accepted as their text, so 5 becomes the key
                // "5". Trimming means a key of only spaces also ends empty.
                val key = obj.get("key")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
                val label = obj.get("label")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
                // This return leaves deserialize directly; a route needs both a non-empty key and
                // a non-empty label.
                if (key.isEmpty() || label.isEmpty()) return null
                val paramsObj = obj.get("params") as? JsonObject
                // Only primitive values survive, each turned into a string, while nested objects,
                // arrays and JSON nulls are dropped. Example: {"id": 7, "x": null, "y": [1]}
                // yields {id=7}. A params object that ends empty, or a params value that is not an
                // object, yields null.
                val params = paramsObj?.entrySet()
                    ?.mapNotNull { (k, v) -> if (v.isJsonPrimitive) k to v.asString else null }
                    ?.toMap()
                    ?.takeIf { it.isNotEmpty() }
                SuggestedRoute(key = key, params = params, label = label)
            } catch (_: Exception) {
                // Any exception while reading fields yields null, so the rest of the response
                // still decodes.
                null
            }
        }
    }

    /** Invite card carried by a message. */
    data class InviteCard(
        val type: String = "",
        val invitation_id: String? = null,
        val title: String = "",
        val hero_image_url: String? = null,
        val host_name: String? = null,
        val blurb: String? = null,
        val when_text: String? = null,
        val location_text: String? = null,
        val cost_text: String? = null,
        val time_note_text: String? = null,
        val location_note_text: String? = null,
        val cost_note_text: String? = null,
        val capacity_text: String? = null,
        val languages_text: String? = null,
        val status_text: String? = null,
        val can_respond: Boolean = false,
        val route: SuggestedRoute? = null,
    )

    /** One media suggestion carried by a message; `route_key` names the
     *  route it links to. */
    data class SuggestedMedia(
        val type: String = "",
        val route_key: String = "",
        val image_url: String = "",
        val alt_text: String = "",
    )

    data class SuggestedForm(
        val kind: String = "",
        val draft: String = "",
        val source: String = "",
    )

    /**
     * Width and height stay null when the server reports no dimensions.
     */
    data class Attachment(
        val url: String = "",
        val mime: String = "",
        val width: Int? = null,
        val height: Int? = null,
    )

    data class LinkPreview(
        val title: String? = null,
        val description: String? = null,
        val image: String? = null,
        val site_name: String? = null,
    )

    /**
     * Reply to every messages-send variant. message is the stored message, while fern_reply and
     * fern_error are optional fields decoded independently of it.
     */
    data class SendResponse(
        val conversation_id: String = "",
        val kind: String = "member",
        val message: SentMessage = SentMessage(),
        val fern_reply: ThreadMessage? = null,
        val fern_error: String? = null,
    )

    /**
     * from_self defaults to true here, whereas ThreadMessage defaults it to false.
     */
    data class SentMessage(
        val id: String = "",
        val body: String = "",
        val display_body: String? = null,
        val original_language: String? = null,
        val original_language_flag: String? = null,
        val translated: Boolean = false,
        val created_at: String? = null,
        val from_self: Boolean = true,
        val attachment: Attachment? = null,
    )

    /**
     * Both lists stay null when their key is absent, since neither has a non-null default.
     */
    data class ConnectionsResponse(
        val members: List<Member>? = null,
        val groups: List<EventGroup>? = null,
    )

    data class Member(
        val app_user_id: String = "",
        val name: String = "",
        val avatar_url: String? = null,
        val job_title: String? = null,
        val shared_context: SharedContext? = null,
        val friend: Boolean? = null,
    )

    data class EventGroup(
        val source: String = "",
        val event_id: String = "",
        val title: String? = null,
        val date: String? = null,
        val members: List<Member>? = null,
    )

    /**
     * Its attachment_id is the kind of id the send methods accept as attachmentId.
     */
    data class UploadResponse(
        val attachment_id: String = "",
        val conversation_id: String = "",
        val url: String = "",
        val mime_type: String = "",
        val width: Int? = null,
        val height: Int? = null,
    )

    // MARK: - Calls

    suspend fun listConversations(
        authToken: String,
        app: String,
        displayLanguage: String = "en",
    ): Result<ListResponse> =
        execute(
            authToken,
            fn = "messages-list",
            body = mapOf("app" to app, "display_language" to displayLanguage),
            clazz = ListResponse::class.java,
        )

    /**
     * Loads one page of a conversation, at most limit messages and 50 by default. The reply's
     * has_more and next_before describe what lies beyond this page.
     */
    suspend fun thread(
        authToken: String,
        conversationId: String,
        displayLanguage: String = "en",
        before: String? = null,
        limit: Int = 50,
    ): Result<ThreadResponse> {
        // buildMap lets before be added only when given, so a first-page load sends no before key
        // at all.
        val body = buildMap<String, Any?> {
            put("conversation_id", conversationId)
            put("display_language", displayLanguage)
            put("limit", limit)
            if (before != null) put("before", before)
        }
        // Thread loads use a shorter ceiling than the default read timeout.
        return execute(authToken, fn = "messages-thread", body = body, clazz = ThreadResponse::class.java, timeoutMs = THREAD_LOAD_TIMEOUT_MS)
    }

    /**
     * Addresses an existing conversation by id; unlike the other send variants it sends no app
     * field.
     */
    suspend fun sendToConversation(
        authToken: String,
        conversationId: String,
        body: String,
        attachmentId: String? = null,
        displayLanguage: String = "en",
    ): Result<SendResponse> {
        val payload = buildMap<String, Any?> {
            put("platform", PLATFORM)
            put("conversation_id", conversationId)
            put("body", body)
            put("display_language", displayLanguage)
            if (attachmentId != null) put("attachment_id", attachmentId)
        }
        return execute(authToken, fn = "messages-send", body = payload, clazz = SendResponse::class.java)
    }

    /**
     * Sends a message to Fern. Same wire shape as [sendToMember] but
     * with `to: "fern"` instead of a recipient.
     */
    suspend fun sendToFern(
        authToken: String,
        body: String,
        app: String,
        attachmentId: String? = null,
        displayLanguage: String = "en",
    ): Result<SendResponse> {
        val payload = buildMap<String, Any?> {
            put("platform", PLATFORM)
            put("to", "fern")
            put("body", body)
            put("app", app)
            put("display_language", displayLanguage)
            if (attachmentId != null) put("attachment_id", attachmentId)
        }
        return execute(authToken, fn = "messages-send", body = payload, clazz = SendResponse::class.java)
    }

    /**
     * Addresses the message by recipient_app_user_id and app rather than by a conversation id.
     */
    suspend fun sendToMember(
        authToken: String,
        recipientAppUserId: String,
        body: String,
        app: String,
        attachmentId: String? = null,
        displayLanguage: String = "en",
    ): Result<SendResponse> {
        val payload = buildMap<String, Any?> {
            put("platform", PLATFORM)
            put("recipient_app_user_id", recipientAppUserId)
            put("body", body)
            put("app", app)
            put("display_language", displayLanguage)
            if (attachmentId != null) put("attachment_id", attachmentId)
        }
        return execute(authToken, fn = "messages-send", body = payload, clazz = SendResponse::class.java)
    }

    /**
     * Addresses the message by the event_source and event_id pair together with app.
     */
    suspend fun sendToEvent(
        authToken: String,
        eventSource: String,
        eventId: String,
        body: String,
        app: String,
        attachmentId: String? = null,
        displayLanguage: String = "en",
    ): Result<SendResponse> {
        val payload = buildMap<String, Any?> {
            put("platform", PLATFORM)
            put("event_source", eventSource)
            put("event_id", eventId)
            put("body", body)
            put("app", app)
            put("display_language", displayLanguage)
            if (attachmentId != null) put("attachment_id", attachmentId)
        }
        return execute(authToken, fn = "messages-send", body = payload, clazz = SendResponse::class.java)
    }

    /**
     * Fetches members and event groups for the given app.
     */
    suspend fun connections(authToken: String, app: String): Result<ConnectionsResponse> =
        execute(
            authToken,
            fn = "messages-connections",
            body = mapOf("app" to app),
            clazz = ConnectionsResponse::class.java,
        )

    /**
     * The whole body runs on Dispatchers.IO so that base64 encoding of a large image also stays
     * off the caller's thread. The nested switch inside execute then changes nothing.
     */
    suspend fun uploadAttachment(
        authToken: String,
        app: String,
        conversationId: String,
        kind: String,
        recipientAppUserId: String,
        jpegBytes: ByteArray,
        eventSource: String? = null,
        eventId: String? = null,
    ): Result<UploadResponse> = withContext(Dispatchers.IO) {
        // The image travels base64-encoded inside the JSON body.
        val image = Base64.encodeToString(jpegBytes, Base64.NO_WRAP)
        // Base64 grows the image by a third: 300,000 JPEG bytes become 400,000 characters in
        // image_base64. NO_WRAP keeps the text on one line, with no newlines inside the JSON
        // string.
        val payload = buildMap<String, Any?> {
            put("app", app)
            put("conversation_id", conversationId)
            put("kind", kind)
            put("recipient_app_user_id", recipientAppUserId)
            // The event pair is included only when given, so an upload without an event sends
            // neither key.
            if (eventSource != null) put("event_source", eventSource)
            if (eventId != null) put("event_id", eventId)
            put("image_base64", image)
        }
        execute(authToken, fn = "messages-upload", body = payload, clazz = UploadResponse::class.java)
    }

    // MARK: - Internals

    private suspend fun <T> execute(
        authToken: String,
        fn: String,
        body: Map<String, Any?>,
        clazz: Class<T>,
        timeoutMs: Long? = null,
    ): Result<T> = withContext(Dispatchers.IO) {
        // Every function is reached with a POST to <supabaseUrl>/functions/v1/<fn>. The user token
        // goes in Authorization and the anon key in apikey, both set on each request.
        val request = Request.Builder()
            .url("$supabaseUrl/functions/v1/$fn")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .post(gson.toJson(body).toRequestBody(json))
            .build()

        // A per-call ceiling beneath the shared readTimeout. The
        // derived client shares the connection pool, so only this
        // call waits less.
        val call = if (timeoutMs != null) {
            // callTimeout bounds the whole call, connect and body read included, so a thread load
            // gives up after 15,000 ms even if bytes keep trickling in. readTimeout is lowered to
            // the same value.
            client.newBuilder()
                .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build()
                .newCall(request)
        } else {
            // Without a ceiling, this client's 10s connect and 75s read timeouts apply.
            client.newCall(request)
        }

        try {
            // use closes the response on every path. The body is read once as text, and a missing
            // body becomes an empty string.
            call.execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // Any status outside 200–299 counts as a failure, and the raw text is kept as the
                // error message.
                if (!resp.isSuccessful) {
                    // Server returns { error: "<code>" } on errors.
                    val errCode = try {
                        @Suppress("UNCHECKED_CAST")
                        val parsed = gson.fromJson(text, Map::class.java) as? Map<*, *>
                        // Example: {"error":"not_found"} with status 404 gives Error(404,
                        // not_found, text). An empty body, a non-object body or one without an
                        // error key gives unknown. A numeric code such as 42 reads as 42.0 because
                        // Gson decodes untyped numbers as Double.
                        parsed?.get("error")?.toString() ?: "unknown"
                    } catch (_: Exception) {
                        "unknown"
                    }
                    Result.Error(resp.code, errCode, text)
                } else {
                    // A 2xx body that cannot be decoded into clazz throws, and that exception
                    // lands in the catch below as network_error.
                    Result.Ok(gson.fromJson(text, clazz))
                }
            }
        } catch (e: Exception) {
            // Timeouts, connection failures and decode exceptions all map to statusCode -1, which
            // no HTTP status uses, so callers can tell them apart from server errors.
            Result.Error(-1, "network_error", e.message)
        }
    }

    companion object {
        /** Call and read ceiling for a thread load; sends keep the
         *  client's 75s read timeout. */
        const val THREAD_LOAD_TIMEOUT_MS = 15_000L

        // Platform identifier sent with every message.
        const val PLATFORM = "android"
    }
}
