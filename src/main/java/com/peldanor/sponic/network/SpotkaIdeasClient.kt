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
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request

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
}
