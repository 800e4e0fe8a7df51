/*
 * Talks to two Supabase edge functions over HTTP. It GETs the viewer's calendar list and POSTs
 * JSON actions for RSVP, cancel, reminder preferences, feed tokens and Google sync, OAuth and
 * disconnect. Each public call moves to Dispatchers.IO, builds a request with the bearer token and
 * apikey headers, and passes it to execute, which maps the reply to Result.Ok or Result.Error. The
 * response classes use snake_case names so Gson can map JSON keys onto fields by name.
 * CalendarEvent's derived properties read top-level fields first and fall back to its loosely
 * typed metadata map.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.peldanor.sponic.SponicaConfig
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client for the `spotka-calendar-events` and `spotka-calendar-google` edge functions.
 */
class SpotkaCalendarClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = SponicaConfig.SUPABASE_ANON_KEY,
) {
    /**
     * One event from the list or mutate replies; the derived members below normalize ids,
     * visibility and status so callers need not trim or compare case themselves.
     */
    data class CalendarEvent(
        val id: String,
        val title: String,
        val description: String? = null,
        val starts_at: String,
        val ends_at: String,
        val all_day: Boolean = false,
        val timezone: String = "Europe/Warsaw",
        val location_text: String? = null,
        val location_url: String? = null,
        val hero_image_url: String? = null,
        val hero_image_alt: String? = null,
        val visibility: String = "participants",
        val invitation_visibility: String? = null,
        val public_share_url: String? = null,
        val status: String = "confirmed",
        val can_manage: Boolean = false,
        val participants: List<Participant> = emptyList(),
        val cost_model: String? = null,
        val price_pln: Double? = null,
        val time_note: String? = null,
        val location_note: String? = null,
        val cost_note: String? = null,
        val capacity: Int? = null,
        val min_capacity: Int? = null,
        val languages: List<String>? = null,
        val time_windows: List<SpotkaInvitationsClient.TimeWindow>? = null,
        val gender_preference: String? = null,
        val host_name: String? = null,
        val host_blurb: String? = null,
        val host_avatar_url: String? = null,
        val host_user_id: String? = null,
        val theme: String? = null,
        val guide_url: String? = null,
        val metadata: Map<String, Any>? = null,
        val external_uid: String? = null,
        val group_conversation_id: String? = null,
        val invitation_id: String? = null,
        val invitation_status: String? = null,
    ) {
        // Strings come back unless blank, and numbers are stringified; since Gson reads untyped
        // JSON numbers as Double, a metadata id of 42 returns "42.0". Any other value uses
        // toString, and blank text or the literal "null" yields null.
        fun metadataString(key: String): String? {
            val raw = metadata?.get(key) ?: return null
            return when (raw) {
                is String -> raw.ifBlank { null }
                is Number -> raw.toString()
                else -> raw.toString().ifBlank { null }?.takeIf { it != "null" }
            }
        }

        // Either source marking draft is enough; the top-level status is trimmed but the metadata
        // value is not, and a null on either side compares false rather than throwing.
        fun isDraft(): Boolean =
            invitation_status?.trim().equals("draft", ignoreCase = true) ||
                metadataString("invitation_status").equals("draft", ignoreCase = true)

        // Prefers the top-level invitation_id, falling back to metadata.invitation_id.
        val invitationId: String?
            get() = invitation_id?.trim()?.takeIf { it.isNotEmpty() }
                ?: metadataString("invitation_id")

        // Normalized to trimmed lowercase, so " Public " becomes "public"; a blank top-level value
        // falls through to metadata.
        val backingInvitationVisibility: String?
            get() = invitation_visibility
                ?.trim()
                ?.lowercase()
                ?.takeIf { it.isNotEmpty() }
                ?: metadataString("invitation_visibility")?.trim()?.lowercase()

        // Needs both a resolvable invitation id and a visibility of exactly "public" after
        // normalization.
        val isShareableInvitation: Boolean
            get() = invitationId != null && backingInvitationVisibility == "public"

        val isCancelled: Boolean
            get() = status.equals("cancelled", ignoreCase = true)

        // Unlike the id and share-url lookups, this has no metadata fallback; blank means null.
        val groupConversationId: String?
            get() = group_conversation_id?.trim()?.takeIf { it.isNotEmpty() }

        /** Cancel targets the backing invitation whenever one exists. */
        val cancelBelongsOnEvents: Boolean
            get() = invitationId != null

        /**
         * Invitation id for host RSVP-management actions. Resolves when the
         * viewer can manage the event or is its host by `host_user_id`;
         * null once the event is cancelled or has no backing invitation.
         */
        fun manageTarget(viewerId: String?): String? {
            // Checked first, so even a manager gets null once the event is cancelled.
            if (isCancelled) return null
            val id = invitationId ?: return null
            if (can_manage) return id
            val viewer = viewerId?.trim().orEmpty()
            // A blank viewer stops here so a blank host_user_id can never match it; for example
            // viewer " u1 " against host "u1" resolves the id, while viewer "" never does.
            if (viewer.isEmpty()) return null
            return if (host_user_id?.trim() == viewer) id else null
        }

        // Stricter than manageTarget: being the host by id is not enough without can_manage.
        val canCancelEvent: Boolean
            get() = can_manage && !isCancelled

        // Public share link, falling back to metadata.public_share_url; null when neither is set.
        val shareUrl: String?
            get() = public_share_url?.trim()?.takeIf { it.isNotEmpty() }
                ?: metadataString("public_share_url")

        private fun feedbackMetadataString(key: String): String? = metadataString(key)

        /** Source table and row id that feedback for this event belongs to, or null. */
        fun eventFeedbackSource(): Pair<String, String>? {
            // Metadata ids win over external_uid; for example external_uid "dinner-event-abc" with
            // no metadata ids gives ("dinner_events", "abc").
            feedbackMetadataString("encounter_id")?.let { return "spotka_encounters" to it }
            feedbackMetadataString("dinner_event_id")?.let { return "dinner_events" to it }
            val uid = external_uid.orEmpty()
            when {
                // A uid that is only a prefix, such as "spotka-encounter-", has a blank remainder,
                // skips its return and ends at the final null.
                uid.startsWith("spotka-encounter-") -> {
                    uid.removePrefix("spotka-encounter-").takeIf { it.isNotBlank() }
                        ?.let { return "spotka_encounters" to it }
                }
                uid.startsWith("dinner-event-") -> {
                    uid.removePrefix("dinner-event-").takeIf { it.isNotBlank() }
                        ?.let { return "dinner_events" to it }
                }
                // This prefix maps to the same dinner_events table as "dinner-event-".
                uid.startsWith("spotka-dinner-") -> {
                    uid.removePrefix("spotka-dinner-").takeIf { it.isNotBlank() }
                        ?.let { return "dinner_events" to it }
                }
            }
            return null
        }
    }

    data class Participant(
        val id: String? = null,
        val event_id: String? = null,
        val app_user_id: String? = null,
        val friendly_name: String = "",
        val role: String = "participant",
        val response: String = "pending",
    )

    data class PendingSeat(
        val invitation_id: String = "",
        val title: String = "",
        val starts_at: String? = null,
        val ends_at: String? = null,
        val timezone: String? = null,
        val location_text: String? = null,
        val hero_image_url: String? = null,
        val host_display_name: String? = null,
        val host_name: String? = null,
        val host_avatar_url: String? = null,
        val commitment: String? = null,
    ) {
        /**
         * A blank display name counts as missing, so host_name is used instead.
         */
        fun displayHostName(): String? =
            host_display_name?.takeIf { it.isNotBlank() }
                ?: host_name?.takeIf { it.isNotBlank() }
    }

    /**
     * These defaults stand for push reminders 60 minutes before when the server omits a field.
     */
    data class ReminderPreferences(
        val enabled: Boolean = true,
        val default_methods: List<String> = listOf("push"),
        val default_minutes_before: List<Int> = listOf(60),
    )

    /**
     * The connection flags are nullable so an absent value can be told apart from false.
     */
    data class ListResponse(
        val events: List<CalendarEvent> = emptyList(),
        val pending: List<PendingSeat> = emptyList(),
        val viewer_app_user_id: String? = null,
        val reminder_preferences: ReminderPreferences? = null,
        val google_calendar_connected: Boolean? = null,
        val apple_calendar_feed_connected: Boolean? = null,
    )

    data class NotificationSummary(
        val sent: Int = 0,
        val failed: Int = 0,
        val suppressed: Int = 0,
    )

    /**
     * Shared reply shape for every POST action; execute also parses error bodies with it to read
     * the error field.
     */
    data class MutateResponse(
        val ok: Boolean = false,
        val event: CalendarEvent? = null,
        val reminder_preferences: ReminderPreferences? = null,
        val notifications: NotificationSummary? = null,
        val webcal_url: String? = null,
        val https_url: String? = null,
        val existing: Boolean? = null,
        val reason: String? = null,
        val message: String? = null,
        val error: String? = null,
    )

    data class OAuthResponse(
        val ok: Boolean = false,
        val auth_url: String? = null,
        val error: String? = null,
    )

    /**
     * Error carries the HTTP status, or -1 when no response arrived, plus a short code and the raw
     * body or exception text.
     */
    sealed class Result<out T> {
        data class Ok<T>(val data: T) : Result<T>()
        data class Error(val statusCode: Int, val errorCode: String, val message: String? = null) : Result<Nothing>()
    }

    private val gson = Gson()
    private val jsonMedia = "application/json".toMediaType()
    /**
     * newBuilder keeps the base client's connection pool and settings and overrides only the
     * timeouts.
     */
    private val client = SponicHttp.base.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * The only GET; the list endpoint needs no body.
     */
    suspend fun list(authToken: String): Result<ListResponse> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$supabaseUrl/functions/v1/spotka-calendar-events")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .get()
            .build()
        execute(request, ListResponse::class.java)
    }

    /**
     * The response string is sent as given; this client does not check it against Participant's
     * response values.
     */
    suspend fun rsvp(authToken: String, eventId: String, response: String): Result<MutateResponse> {
        val body = mapOf(
            "action" to "rsvp",
            "event_id" to eventId,
            "response" to response,
        )
        return post(authToken, body)
    }

    suspend fun cancelEvent(authToken: String, eventId: String): Result<MutateResponse> {
        return post(authToken, mapOf("action" to "cancel", "event_id" to eventId))
    }

    suspend fun saveReminderPreferences(
        authToken: String,
        minutes: List<Int>,
        methods: List<String> = listOf("push"),
    ): Result<MutateResponse> {
        // Always sends enabled true, so this call cannot switch reminders off.
        return post(
            authToken,
            mapOf(
                "action" to "reminder_preferences",
                "enabled" to true,
                "default_methods" to methods,
                "default_minutes_before" to minutes,
            ),
        )
    }

    suspend fun createFeed(authToken: String, rotate: Boolean = false): Result<MutateResponse> {
        // A mutable map lets rotate be added only when requested, so the key is left out rather
        // than sent as false.
        val body = mutableMapOf<String, Any>(
            "action" to "create_feed_token",
            "label" to "Android calendar feed",
        )
        if (rotate) {
            body["rotate"] = true
        }
        return post(authToken, body)
    }

    /**
     * Builds its own request because post is fixed to the events function URL.
     */
    suspend fun syncGoogle(authToken: String, eventId: String, minutes: List<Int>): Result<MutateResponse> =
        withContext(Dispatchers.IO) {
            val body = mapOf(
                "action" to "sync_event",
                "event_id" to eventId,
                "reminder_minutes" to minutes,
            )
            val json = gson.toJson(body)
            val request = Request.Builder()
                .url("$supabaseUrl/functions/v1/spotka-calendar-google")
                .header("Authorization", "Bearer $authToken")
                .header("apikey", supabaseAnonKey)
                .post(json.toRequestBody(jsonMedia))
                .build()
            execute(request, MutateResponse::class.java)
        }

    /**
     * The returned auth_url is what the caller opens to start Google authorization.
     */
    suspend fun googleOauthInit(authToken: String): Result<OAuthResponse> = withContext(Dispatchers.IO) {
        val json = gson.toJson(mapOf("action" to "oauth_init"))
        val request = Request.Builder()
            .url("$supabaseUrl/functions/v1/spotka-calendar-google")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .post(json.toRequestBody(jsonMedia))
            .build()
        execute(request, OAuthResponse::class.java)
    }

    /**
     * Same request shape as googleOauthInit but with the disconnect action, and the reply parsed
     * as MutateResponse.
     */
    suspend fun disconnectGoogle(authToken: String): Result<MutateResponse> = withContext(Dispatchers.IO) {
        val json = gson.toJson(mapOf("action" to "disconnect"))
        val request = Request.Builder()
            .url("$supabaseUrl/functions/v1/spotka-calendar-google")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .post(json.toRequestBody(jsonMedia))
            .build()
        execute(request, MutateResponse::class.java)
    }

    /**
     * POSTs [body] as JSON to the `spotka-calendar-events` function.
     */
    private suspend fun post(authToken: String, body: Map<String, Any>): Result<MutateResponse> =
        withContext(Dispatchers.IO) {
            // Body maps are serialized with Gson, so lists and booleans go out as JSON arrays and
            // booleans.
            val json = gson.toJson(body)
            val request = Request.Builder()
                .url("$supabaseUrl/functions/v1/spotka-calendar-events")
                .header("Authorization", "Bearer $authToken")
                .header("apikey", supabaseAnonKey)
                .post(json.toRequestBody(jsonMedia))
                .build()
            execute(request, MutateResponse::class.java)
        }

    /**
     * Blocking OkHttp call; every caller wraps it in Dispatchers.IO so the calling thread is not
     * blocked.
     */
    private fun <T> execute(request: Request, klass: Class<T>): Result<T> {
        return try {
            // use closes the response and its body on every path, including the early error
            // return.
            client.newCall(request).execute().use { resp ->
                val raw = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    val errCode = try {
                        // A non-JSON error body or one without an error field gives "unknown",
                        // while the raw text is still kept as the message.
                        gson.fromJson(raw, MutateResponse::class.java)?.error ?: "unknown"
                    } catch (e: Exception) {
                        "unknown"
                    }
                    return Result.Error(resp.code, errCode, raw)
                }
                // A malformed success body throws here and is reported by the generic catch below
                // as network_error.
                val parsed: T = gson.fromJson(raw, klass)
                Result.Ok(parsed)
            }
        } catch (e: CancellationException) {
            // Rethrow cancellation instead of reporting it as a network error.
            throw e
        } catch (e: Exception) {
            // -1 marks failures with no HTTP status, such as timeouts, connection errors or parse
            // errors.
            Result.Error(-1, "network_error", e.message)
        }
    }
}
