/*
 * Wraps a single Supabase edge function, spotka-ideas, in suspend methods that each return a
 * Result holding a typed response parsed with Gson. Reads are GET requests, and search_ideas sends
 * its parameters in the query string. Mutations build a map keyed by "action" and hand it to post.
 * Methods that act on one idea first turn the city-event or activity id into identity fields
 * through Idea.mutationIdentityFields, and if that yields null they fail locally with code -1
 * without sending anything. Every request carries the caller's bearer token plus the anon key in
 * the apikey header.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.peldanor.sponic.SponicaConfig
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class SpotkaIdeasClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = SponicaConfig.SUPABASE_ANON_KEY,
    httpClient: OkHttpClient = SponicHttp.base,
) {
    /**
     * One Gson instance is shared by every call made through this client.
     */
    private val gson = Gson()
    private val jsonMedia = "application/json".toMediaType()
    /**
     * newBuilder keeps the base client's settings and connection pool and overrides only the
     * timeouts: 10 seconds to connect and 20 seconds to read.
     */
    private val client = httpClient.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    // Same base client with a much longer read timeout.
    private val rankClient = httpClient.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(100, TimeUnit.SECONDS)
        .build()

    /**
     * Switches to Dispatchers.IO, then builds a plain GET with no query parameters and returns
     * whatever execute yields for ListResponse.
     */
    suspend fun list(authToken: String): Result<ListResponse> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$supabaseUrl/functions/v1/spotka-ideas")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .get()
            .build()
        execute(request, ListResponse::class.java)
    }

    /**
     * The id is trimmed first, so whitespace-only input fails locally with missing_idea_id instead
     * of reaching the server, and a padded " abc " is sent as "abc".
     */
    suspend fun deepLinkStatus(authToken: String, ideaId: String): Result<DeepLinkStatusResponse> {
        val id = ideaId.trim()
        if (id.isEmpty()) {
            return Result.Error(-1, "missing_idea_id", "missing idea id")
        }
        return post(
            authToken,
            mapOf("action" to "deep_link_status", "idea_id" to id),
            DeepLinkStatusResponse::class.java,
        )
    }

    /**
     * Both ids are optional, but mutationIdentityFields must return fields or the call ends with
     * an Error of code -1. Feedback text is added only when it contains non-whitespace characters.
     */
    suspend fun interested(
        authToken: String,
        cityEventId: String? = null,
        activityId: String? = null,
        feedbackText: String? = null,
    ): Result<MatchResponse> {
        val identity = Idea.mutationIdentityFields(cityEventId, activityId)
            ?: return Result.Error(-1, "missing_idea_id", "missing idea source")
        val body = buildMap<String, Any> {
            put("action", "interested")
            putAll(identity)
            feedbackText?.takeIf { it.isNotBlank() }?.let { put("feedback_text", it) }
        }
        return post(authToken, body, MatchResponse::class.java)
    }

    suspend fun dismiss(
        authToken: String,
        cityEventId: String? = null,
        activityId: String? = null,
        dismissReason: String? = null,
        feedbackText: String? = null,
    ): Result<MatchResponse> {
        val identity = Idea.mutationIdentityFields(cityEventId, activityId)
            ?: return Result.Error(-1, "missing_idea_id", "missing idea source")
        val body = buildMap<String, Any> {
            put("action", "dismiss")
            putAll(identity)
            // A non-blank reason is cut to its first 80 characters, so a 120-character reason goes
            // out as 80. Blank or null reasons are left out of the body entirely.
            dismissReason?.takeIf { it.isNotBlank() }?.let { put("dismiss_reason", it.take(80)) }
            feedbackText?.takeIf { it.isNotBlank() }?.let { put("feedback_text", it) }
        }
        return post(authToken, body, MatchResponse::class.java)
    }

    /**
     * The caller's map is passed through unchanged, so the caller must supply the action key and
     * any identity fields itself.
     */
    suspend fun hideReason(authToken: String, body: Map<String, String>): Result<HideReasonResponse> =
        post(authToken, body, HideReasonResponse::class.java)

    suspend fun undismiss(
        authToken: String,
        cityEventId: String? = null,
        activityId: String? = null,
    ): Result<MatchResponse> {
        val identity = Idea.mutationIdentityFields(cityEventId, activityId)
            ?: return Result.Error(-1, "missing_idea_id", "missing idea source")
        val body = buildMap<String, Any> {
            put("action", "undismiss")
            putAll(identity)
        }
        return post(authToken, body, MatchResponse::class.java)
    }

    /**
     * Values are added through HttpUrl's builder, which percent-encodes them, so a query such as
     * "jazz & wine" arrives as one parameter. limit defaults to 25, while breadth has no default,
     * and both are sent as decimal strings.
     */
    suspend fun searchIdeas(
        authToken: String,
        query: String,
        breadth: Int,
        limit: Int = 25,
    ): Result<SearchResponse> = withContext(Dispatchers.IO) {
        val url = "$supabaseUrl/functions/v1/spotka-ideas".toHttpUrl().newBuilder()
            .addQueryParameter("action", "search_ideas")
            .addQueryParameter("query", query)
            .addQueryParameter("breadth", breadth.toString())
            .addQueryParameter("limit", limit.toString())
            .build()
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .get()
            .build()
        execute(request, SearchResponse::class.java)
    }

    /**
     * Sends nothing but the action, passing true as post's fourth argument, as setInterests and
     * addWish also do.
     */
    suspend fun searchNow(authToken: String): Result<SearchNowResponse> =
        post(authToken, mapOf("action" to "search_now"), SearchNowResponse::class.java, true)

    suspend fun addToCalendar(
        authToken: String,
        cityEventId: String? = null,
        activityId: String? = null,
    ): Result<CalendarResponse> {
        val identity = Idea.mutationIdentityFields(cityEventId, activityId)
            ?: return Result.Error(-1, "missing_idea_id", "missing idea source")
        val body = buildMap<String, Any> {
            put("action", "add_to_calendar")
            putAll(identity)
        }
        return post(authToken, body, CalendarResponse::class.java)
    }

    suspend fun removeFromCalendar(
        authToken: String,
        cityEventId: String? = null,
        activityId: String? = null,
    ): Result<ActionResponse> {
        val identity = Idea.mutationIdentityFields(cityEventId, activityId)
            ?: return Result.Error(-1, "missing_idea_id", "missing idea source")
        val body = buildMap<String, Any> {
            put("action", "remove_from_calendar")
            putAll(identity)
        }
        return post(authToken, body, ActionResponse::class.java)
    }

    /**
     * favorite is put into the body as a Boolean value, not as a string, after the identity
     * fields.
     */
    suspend fun setFavorite(
        authToken: String,
        cityEventId: String? = null,
        activityId: String? = null,
        favorite: Boolean,
    ): Result<FavoriteResponse> {
        val identity = Idea.mutationIdentityFields(cityEventId, activityId)
            ?: return Result.Error(-1, "missing_idea_id", "missing idea source")
        val body = buildMap<String, Any> {
            put("action", "set_favorite")
            putAll(identity)
            put("favorite", favorite)
        }
        return post(authToken, body, FavoriteResponse::class.java)
    }

    /**
     * All seven values are sent exactly as given, with no trimming or blank check, unlike the idea
     * mutations above.
     */
    suspend fun selectionReasonFeedback(
        authToken: String,
        recommendationId: String,
        factor: String,
        subtype: String,
        direction: String,
        claimKey: String,
        idempotencyKey: String,
    ): Result<SelectionReasonFeedbackResponse> = post(
        authToken,
        mapOf(
            "action" to "selection_reason_feedback",
            "recommendation_id" to recommendationId,
            "factor" to factor,
            "subtype" to subtype,
            "direction" to direction,
            "claim_key" to claimKey,
            "idempotency_key" to idempotencyKey,
        ),
        SelectionReasonFeedbackResponse::class.java,
    )

    suspend fun setInterests(authToken: String, slugs: List<String>): Result<SetInterestsResponse> {
        // Slugs go out in batches of 12; an empty list still sends one request.
        val chunks = slugs.chunked(12).ifEmpty { listOf(emptyList()) }
        // merged stays null only if the loop never runs, and the ifEmpty fallback rules that out,
        // so requireNotNull at the end cannot throw.
        var merged: Result<SetInterestsResponse>? = null
        var pending = false
        var written = 0
        for (chunk in chunks) {
            val result = post(
                authToken,
                mapOf("action" to "set_interests", "slugs" to chunk),
                SetInterestsResponse::class.java,
                true,
            )
            // The first failing batch returns its Error at once. Later batches are skipped, and
            // earlier ones have already been sent. For example, 30 slugs form batches of 12, 12
            // and 6, and if the second fails, only the first twelve reached the server.
            when (result) {
                is Result.Error -> return result
                is Result.Ok -> {
                    // Results are folded across batches. pending turns true if any batch reports
                    // it, written is summed, and the other fields come from the latest batch's
                    // response. With batches writing 12, 12 and 6, the merged result reports
                    // written = 30.
                    pending = pending || result.data.pending
                    written += result.data.written
                    merged = Result.Ok(result.data.copy(written = written, pending = pending))
                }
            }
        }
        return requireNotNull(merged)
    }

    /**
     * Wish ids and slugs in these calls are sent untrimmed, and no local empty check is made
     * before posting.
     */
    suspend fun removeWish(authToken: String, wishId: String): Result<WishesResponse> =
        post(authToken, mapOf("action" to "remove_wish", "wish_id" to wishId), WishesResponse::class.java)

    suspend fun removeInterest(authToken: String, slug: String): Result<RemoveInterestResponse> =
        post(authToken, mapOf("action" to "remove_interest", "slug" to slug), RemoveInterestResponse::class.java)

    suspend fun restoreWish(authToken: String, wishId: String): Result<WishesResponse> =
        post(authToken, mapOf("action" to "restore_wish", "wish_id" to wishId), WishesResponse::class.java)

    suspend fun addWish(authToken: String, text: String): Result<WishesResponse> =
        post(authToken, mapOf("action" to "add_wish", "text" to text), WishesResponse::class.java, true)

    /**
     * Unlike setInterests, meet preferences go out in a single request however many slugs the list
     * holds.
     */
    suspend fun setMeetPrefs(authToken: String, slugs: List<String>): Result<SetMeetPrefsResponse> =
        post(authToken, mapOf("action" to "set_meet_prefs", "slugs" to slugs), SetMeetPrefsResponse::class.java)

    /*
     * Sends JSON actions to the spotka-ideas edge function and turns each HTTP reply into a Result.
     * convertToInvitation builds the body from the idea's identity fields. post serializes it on the
     * IO dispatcher and adds both auth headers. execute then runs the call and parses either the
     * success type or an error slug. A local failure or a network failure is marked with code -1
     * rather than an HTTP status.
     */
    /**
     * Thin client for the spotka-ideas edge function.
     */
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
        // Only longRead selects the 100-second read limit; convertToInvitation
        // keeps the default 20-second read.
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

    /*
     * Defines the data shapes the ideas client uses for ideas and for the replies to favorite,
     * hide-reason and deep-link status requests. Idea carries an idea's raw fields and derives
     * identity and display checks from them, handing the identity rules to companion helpers.
     * withFavorite gives an updated copy for a local favorite toggle, and the small response holders
     * only carry values.
     */
    // This file shows part 3 of 7 of the SpotkaIdeasClient class: the response holders for deep-link status,
    // event groups, favorites and hide reasons, and the Idea holder with its derived source and place checks.
    // Members used here that are declared in other parts:
    // companion object Companion: companionSourceKey(city_event_id: String?, activity_id: String?, id: String?): String
    // companion object Companion: mutationIdentityFields(city_event_id: String?, activity_id: String?)
    // class SelectionReason
    // class VenueHours
    /**
     * Every field has a default, so an Idea can be built from any subset of values; only tags and
     * is_favorite are non-null.
     */
    data class Idea(
        val id: String? = null,
        val city_event_id: String? = null,
        val activity_id: String? = null,
        val idea_kind: String? = null,
        val score: Double? = null,
        val axes: Map<String, Any?>? = null,
        val reason: String? = null,
        val selection_reasons: List<SelectionReason>? = null,
        val locale: String? = null,
        val state: String? = null,
        val dismiss_reason: String? = null,
        val feedback_text: String? = null,
        val created_at: String? = null,
        val updated_at: String? = null,
        val listed_at: String? = null,
        val title: String? = null,
        val description_own_words: String? = null,
        val venue_name: String? = null,
        val district: String? = null,
        val starts_at: String? = null,
        val ends_at: String? = null,
        val start_time_known: Boolean? = null,
        val cost_band: String? = null,
        val price_min_pln: Double? = null,
        val price_max_pln: Double? = null,
        val ticket_url: String? = null,
        val public_event_url: String? = null,
        val image_url: String? = null,
        val image_card_url: String? = null,
        val image_thumb_url: String? = null,
        val image_lqip: String? = null,
        val image_width: Int? = null,
        val image_height: Int? = null,
        val tags: List<String> = emptyList(),
        val taxonomy_slug: String? = null,
        val others_interested_count: Int? = null,
        val like_count: Int? = null,
        val venue_hours: VenueHours? = null,
        val is_favorite: Boolean = false,
        val on_calendar: Boolean? = null,
        val suggested_for_date: String? = null,
        val guide_url: String? = null,
        val language: String? = null,
        val event_group: EventGroup? = null,
    ) {
        // Trimmed city event id, falling back to the trimmed activity id when empty.
        val sourceId: String
            get() = city_event_id?.trim().orEmpty()
                .ifEmpty { activity_id?.trim().orEmpty() }
        // Recomputed on each access from the city event id, activity id and id, so it always
        // follows the current copy's fields.
        val sourceKey: String
            get() = Companion.companionSourceKey(city_event_id, activity_id, id)
        // True whenever the companion helper returns a non-null result for the two source ids; id
        // plays no part.
        val hasMutationIdentity: Boolean
            get() = Companion.mutationIdentityFields(city_event_id, activity_id) != null
        // An activity kind, or an activity id without a city event id.
        val isActivitySource: Boolean
            get() = idea_kind?.trim().equals("activity", ignoreCase = true) ||
                (!activity_id.isNullOrBlank() && city_event_id.isNullOrBlank())
        // Blank counts as missing, so venue_name "  " with a null district gives false.
        val hasDisplayedPlace: Boolean
            get() = !venue_name.isNullOrBlank() || !district.isNullOrBlank()
        // Depends only on hasMutationIdentity; state, kind and dates are not checked.
        val canConvertToInvitation: Boolean
            get() = hasMutationIdentity

        fun withFavorite(favorite: Boolean): Idea {
            // Returning early when the flag already matches keeps repeated calls with the same
            // value from moving like_count.
            if (is_favorite == favorite) return this
            // A null count stays null; otherwise it moves by one and is floored at zero, so 4
            // becomes 5 on favoriting, and 0 stays 0 on unfavoriting.
            val nextCount = like_count?.let { count ->
                (count + if (favorite) 1 else -1).coerceAtLeast(0)
            }
            // Returns a new Idea and leaves the receiver unchanged.
            return copy(is_favorite = favorite, like_count = nextCount)
        }

        /**
         * Returns true if this idea corresponds to the given [match]: by a non-blank id first,
         * then by the trimmed city_event_id, then by the trimmed activity_id.
         */
        fun matches(match: Match): Boolean =
            (id?.isNotBlank() == true && id == match.id) ||
            ((city_event_id?.trim() ?: "").isNotEmpty() && (city_event_id?.trim() ?: "") == (match.city_event_id?.trim() ?: "")) ||
            ((activity_id?.trim() ?: "").isNotEmpty() && (activity_id?.trim() ?: "") == (match.activity_id?.trim() ?: ""))

        companion object {
            /** Key from the first non-blank id, prefixed "ce:", "act:" or "id:"; empty if all are blank */
            fun companionSourceKey(
                cityEventId: String?,
                activityId: String?,
                matchId: String? = null,
            ): String = when {
                // City event id wins over activity id, which wins over match id. For example, (" 7
                // ", "9") gives "ce:7". Blank input gives "" rather than null.
                !cityEventId.isNullOrBlank() -> "ce:${cityEventId.trim()}"
                !activityId.isNullOrBlank() -> "act:${activityId.trim()}"
                !matchId.isNullOrBlank() -> "id:${matchId.trim()}"
                else -> ""
            }

            /** Identity fields for a mutation: city_event_id, else activity_id, else null */
            fun mutationIdentityFields(cityEventId: String?, activityId: String?): Map<String, String>? = when {
                // Only one field is returned even when both ids are present, with city_event_id
                // chosen first.
                !cityEventId.isNullOrBlank() -> mapOf("city_event_id" to cityEventId.trim())
                !activityId.isNullOrBlank() -> mapOf("activity_id" to activityId.trim())
                else -> null
            }
        }
    }

    /**
     * Optional grouping label attached to an Idea through event_group.
     */
    data class EventGroup(
        val title: String? = null,
        val description: String? = null,
    )

    /**
     * ok and is_favorite default to false, so a reply that sets neither reads as failed and not
     * favorited.
     */
    data class FavoriteResponse(
        val ok: Boolean = false,
        val is_favorite: Boolean = false,
        val favorited_invitation_ids: List<String>? = null,
        val error: String? = null,
    )

    /**
     * Reply to a hide-reason request, with the stored reason and an optional route.
     */
    data class HideReasonResponse(
        val ok: Boolean = false,
        val hide_reason: String? = null,
        val route: String? = null,
    )

    /**
     * Reply to a deep-link status check; status and invitation_id stay null unless set.
     */
    data class DeepLinkStatusResponse(
        val ok: Boolean = false,
        val status: String? = null,
        val invitation_id: String? = null,
        val error: String? = null,
    )

    /*
     * Data shapes for an idea-listing response and the matches behind it, plus the rules that turn
     * their ids into keys. ListResponse carries the ideas, and also groups of ideas in IdeaVariant
     * entries. The companion helpers build
     * the prefixed source key, which Match.sourceKey reuses, and the single identity field used for a
     * mutation.
     */
    data class IdeaVariant(
        val tag: String? = null,
        val display_name: String? = null,
        val ideas: List<Idea> = emptyList(),
    )

    /**
     * Every field has a default, so an empty instance reads as ok = false with no ideas.
     */
    data class ListResponse(
        val ok: Boolean = false,
        val ideas: List<Idea> = emptyList(),
        val error: String? = null,
        val interest_state: String? = null,
        val supported_city: Boolean = false,
        val city: String? = null,
        val can_search_now: Boolean = false,
        val last_batch_at: String? = null,
        val reason: String? = null,
        val debug_models: DebugModelsConfig? = null,
        val idea_variants: Map<String, IdeaVariant>? = null,
        val signal_gap: SignalGap? = null,
        val interest_refine: ProfileAcquisitionClient.SurfaceBlock? = null,
        val meet_prefs: MeetPrefs? = null,
    )

    data class Match(
        val id: String? = null,
        val city_event_id: String? = null,
        val activity_id: String? = null,
        val state: String? = null,
        val dismiss_reason: String? = null,
        val feedback_text: String? = null,
        val score: Double? = null,
        val reason: String? = null,
        val locale: String? = null,
        val created_at: String? = null,
        val updated_at: String? = null,
    ) {
        /**
         * This is recomputed on each access. The match's own id is the last fallback, giving
         * "id:…", or "" when all three are blank.
         */
        val sourceKey: String
            get() = Idea.companionSourceKey(city_event_id, activity_id, id)
    }

    /*
     * Holds the data classes for server replies to idea search, immediate search runs, match lookup
     * and interest removal, plus a sealed Result that carries either a payload or a failure. Every
     * reply field has a default, so any field can be left out when an instance is built, with ok
     * starting false.
     */
    // Response and result types used by the search and match calls.
    // ── Response DTOs ──────────────────────────────────────────────────────

    data class SearchResponse(
        val ok: Boolean = false,
        val ideas: List<Idea> = emptyList(),
        val breadth: Int = 0,
        val has_more: Boolean = false,
        val error: String? = null,
    )

    /**
     * matches_written is nullable, so a missing count stays distinguishable from a count of zero.
     */
    data class SearchNowResponse(
        val ok: Boolean = false,
        val ran: Boolean = false,
        val reason: String? = null,
        val matches_written: Int? = null,
        val pending: Boolean = false,
        val error: String? = null,
    )

    data class MatchResponse(
        val ok: Boolean = false,
        val match: Match? = null,
        val error: String? = null,
    )

    data class RemoveInterestResponse(
        val ok: Boolean = false,
        val removed: Int = 0,
        val pending: Boolean = false,
        val error: String? = null,
    )

    /**
     * Every field is nullable, so an absent is_exploration or demotion_count stays null instead of
     * becoming false or 0.
     */
    data class SelectionReason(
        val factor: String? = null,
        val factor_label: String? = null,
        val subtype: String? = null,
        val subtype_label: String? = null,
        val text: String? = null,
        val profile_claim_key: String? = null,
        val profile_claim_text: String? = null,
        val profile_claim_source: String? = null,
        val candidate_property: String? = null,
        val is_exploration: Boolean? = null,
        val demotion_count: Int? = null,
    )

    // ── Result wrapper ─────────────────────────────────────────────────────
    sealed class Result<out T> {
        data class Ok<T>(val data: T) : Result<T>()

        /**
         * Because Result is covariant and Error extends Result<Nothing>, one Error value fits any
         * Result<T>; statusCode and errorCode are required and message is optional.
         */
        data class Error(
            val statusCode: Int,
            val errorCode: String,
            val message: String? = null,
        ) : Result<Nothing>()
    }

    /*
     * Holds plain data types for venue hours and for the results of interest, meeting-preference, wish
     * and feedback calls; every field has a default, so each can be built with no arguments.
     */
    /**
     * The open and close times stay as unparsed strings and are null when not given.
     */
    data class VenueHoursBlock(
        val dows: List<Int> = emptyList(),
        val open: String? = null,
        val close: String? = null
    )

    data class VenueHours(
        val weekly: List<VenueHoursBlock> = emptyList(),
        val always_available: Boolean = false
    )

    data class SetInterestsResponse(
        val ok: Boolean = false,
        val written: Int = 0,
        val interest_state: String? = null,
        val signal_gap: SignalGap? = null,
        val pending: Boolean = false,
        val error: String? = null
    )

    data class SetMeetPrefsResponse(
        val ok: Boolean = false,
        val written: Int = 0,
        val meet_state: String? = null,
        val meet_prefs: MeetPrefs? = null,
        val error: String? = null
    )

    data class WishesResponse(
        val ok: Boolean = false,
        val wishes: List<ProfileSyncClient.MemberWish>? = null,
        val wish_id: String? = null,
        val pending: Boolean = false,
        val error: String? = null
    )

    /**
     * Here created and demotion_count are nullable, so a missing value stays distinct from false
     * or zero.
     */
    data class SelectionReasonFeedbackResponse(
        val ok: Boolean = false,
        val created: Boolean? = null,
        val direction: String? = null,
        val claim_key: String? = null,
        val demotion_count: Int? = null,
        val error: String? = null
    )

    companion object {
        private const val TAG = "SpotkaIdeas"
        const val VARIANT_ACTIVITIES = "activities"
        const val VARIANT_AB = "ab"
        const val VARIANT_JOKES = "jokes"
    }
}
