/*
 * Wraps one Supabase edge function, spotka-invitations, for invitation screens. state issues the
 * only GET, with locale and ensure in the query string, and may retry it once. Every other public
 * method builds a map whose "action" entry names the server operation and passes it to mutate with
 * the caller's token. publish, interest and pass also record an analytics event, but only after a
 * Result.Ok. The class holds no mutable state, so calls need no set order.
 */
package com.peldanor.sponic.network

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.peldanor.sponic.SponicaConfig
import com.peldanor.sponic.analytics.Analytics
import com.peldanor.sponic.model.ExpectedCost
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Each call takes its own bearer token; the URL and anon key are fixed per instance and default to
 * SponicaConfig values, so tests can inject others.
 */
class SpotkaInvitationsClient(
    private val supabaseUrl: String = SponicaConfig.SUPABASE_URL,
    private val supabaseAnonKey: String = SponicaConfig.SUPABASE_ANON_KEY,
    httpClient: OkHttpClient = SponicHttp.base,
) {
    private val gson: Gson = Gson()
    /**
     * With serializeNulls, Gson writes null map values as explicit JSON nulls instead of dropping
     * the key, which matters for maps that keep null entries such as "message" in edit or
     * "feedback" in pass.
     */
    private val gsonWithNulls: Gson = GsonBuilder().serializeNulls().create()
    private val jsonMedia = "application/json".toMediaType()
    // Mutations may take long on the server, so they get a long read timeout;
    // list reads use short timeouts so they fail fast.
    private val client: OkHttpClient = httpClient.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(210, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .build()
    /**
     * Both clients come from newBuilder on the same base, so they share its connection pool and
     * dispatcher and differ only in timeouts.
     */
    private val listClient: OkHttpClient = httpClient.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Read the effective invitation state. Idempotent. */
    suspend fun state(authToken: String, locale: String = "en", ensure: Boolean = true): Result<StateResponse> = withContext(Dispatchers.IO) {
        // The state read is idempotent, so one retry on network failure is safe.
        val request = Request.Builder()
            .url("$supabaseUrl/functions/v1/spotka-invitations?ensure=$ensure&locale=${URLEncoder.encode(locale, Charsets.UTF_8.name())}")
            .header("Authorization", "Bearer $authToken")
            .header("apikey", supabaseAnonKey)
            .get()
            .build()
        // Only an Error whose errorCode is exactly "network_error" triggers the single retry; any
        // other error, or a second network failure, goes back to the caller unchanged.
        val first = execute(request, StateResponse::class.java, listClient)
        if (first is Result.Error && first.errorCode == "network_error") {
            execute(request, StateResponse::class.java, listClient)
        } else {
            first
        }
    }

    /** Save the invitations feed message. */
    suspend fun edit(authToken: String, id: String, version: Int, message: String?, locale: String = "en", isCreate: Boolean = false): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf<String, Any?>(
                "action" to "edit_invitation",
                "id" to id,
                "expected_version" to version,
                "message" to message,
                "locale" to locale,
                "is_create" to isCreate,
            ),
            serializeNulls = true,
        )

    /**
     * Persists title, description and optional theme in a single write.
     */
    suspend fun setInvitationDetails(authToken: String, id: String, version: Int, title: String?, description: String?, theme: String? = null): Result<MutationResponse> =
        mutate(
            authToken,
            mutableMapOf<String, Any?>(
                "action" to "set_invitation_details",
                "id" to id,
                "expected_version" to version,
                "title" to title,
                "description" to description,
            ).apply {
                // "title" and "description" are always keys even when null, but "theme" is added
                // only when non-null, so a null theme leaves the key out entirely.
                if (theme != null) put("theme", theme)
            },
        )

    /**
     * Server-backed create flow: a blank personal invitation.
     * `open_wizard` asks the server to open the creation wizard; a non-blank [message]
     * is sent trimmed as the feed message.
     */
    suspend fun createInvitation(
        authToken: String,
        locale: String = "en",
        message: String? = null,
        openWizard: Boolean = false,
    ): Result<MutationResponse> =
        mutate(
            authToken,
            mutableMapOf<String, Any?>(
                "action" to "create_invitation",
                "locale" to locale,
            ).apply {
                // "open_wizard" is sent only as true; false leaves the key out rather than sending
                // false.
                if (openWizard) put("open_wizard", true)
                // Example: "  Picnic  " is sent as "Picnic", while null, "" or "   " all trim to
                // empty, so no "message" key is sent.
                val trimmed = message?.trim().orEmpty()
                if (trimmed.isNotEmpty()) put("message", trimmed)
            },
        )

    /** Server-backed create flow: import an invitation-shaped event page (see create_from_link). */
    suspend fun createFromLink(authToken: String, url: String): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "create_from_link",
                "url" to url,
            ),
        )

    /**
     * Server-backed create flow: read an invitation flyer photo and return structured draft
     * fields (see create_from_photo).
     */
    suspend fun createFromPhoto(authToken: String, imageBase64: String, mimeType: String): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "create_from_photo",
                "image_base64" to imageBase64,
                "mime_type" to mimeType,
            ),
        )

    /** Promote a draft to live, optionally setting the visibility choice. */
    suspend fun publish(authToken: String, id: String, version: Int, visibility: String? = null): Result<MutationResponse> {
        // "visibility" is put only when non-null, so null omits the key rather than sending an
        // empty choice.
        val result = mutate(
            authToken,
            mutableMapOf<String, Any?>(
                "action" to "publish_invitation",
                "id" to id,
                "expected_version" to version,
            ).apply { if (visibility != null) put("visibility", visibility) },
        )
        // The event fires only on Ok, so a failed or conflicting publish is never counted.
        if (result is Result.Ok) {
            Analytics.capture("invitation_published", mapOf("invitation_id" to id))
        }
        return result
    }

    /** Explicitly pause an own published invitation. */
    suspend fun pause(authToken: String, id: String, version: Int): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "pause_invitation",
                "id" to id,
                "expected_version" to version,
            ),
        )

    /** Express interest in an invitation; blank optional fields are left out. */
    suspend fun interest(
        authToken: String,
        invitationId: String,
        rankRunId: String?,
        feedback: String?,
        sharedInvitationKind: String? = null,
        sharedInvitationRef: String? = null,
        discoverySource: String? = null,
    ): Result<MutationResponse> {
        // "rank_run_id" and "feedback" are always keys even when null, unlike the three
        // shared/discovery fields below.
        val result = mutate(
            authToken,
            mutableMapOf<String, Any?>(
                "action" to "express_interest",
                "invitation_id" to invitationId,
                "rank_run_id" to rankRunId,
                "feedback" to feedback,
            ).apply {
                // isNullOrBlank drops whitespace-only values too: sharedInvitationKind " " sends
                // no key at all.
                if (!sharedInvitationKind.isNullOrBlank()) put("shared_invitation_kind", sharedInvitationKind)
                if (!sharedInvitationRef.isNullOrBlank()) put("shared_invitation_ref", sharedInvitationRef)
                if (!discoverySource.isNullOrBlank()) put("discovery_source", discoverySource)
            },
            serializeNulls = true,
        )
        // The event name is shared with pass; "decision" tells the two outcomes apart.
        if (result is Result.Ok) {
            Analytics.capture("interest_sent", mapOf("invitation_id" to invitationId, "decision" to "interested"))
        }
        return result
    }

    /** Create an invitation from a suggestion. */
    suspend fun createFromSuggestion(authToken: String, suggestionId: String): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "create_from_suggestion",
                "suggestion_id" to suggestionId,
            ),
        )

    /** Hide a suggestion. */
    suspend fun hideSuggestion(authToken: String, suggestionId: String): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "hide_suggestion",
                "suggestion_id" to suggestionId,
            ),
        )

    /**
     * The id parameter is sent under the "invitation_id" key, not "id" as in edit or publish.
     */
    suspend fun recordFeedback(authToken: String, id: String, message: String): Result<MutationResponse> =
        mutate(authToken, mapOf("action" to "record_feedback", "invitation_id" to id, "message" to message))

    /** Hide with a reason; the caller builds the whole request body. */
    suspend fun hideReason(authToken: String, body: Map<String, String>): Result<MutationResponse> =
        mutate(authToken, body)

    /**
     * Unlike interest, pass sends no optional fields and does no blank filtering; null rankRunId
     * or feedback stay in the map as null entries.
     */
    suspend fun pass(authToken: String, invitationId: String, rankRunId: String?, feedback: String?): Result<MutationResponse> {
        val result = mutate(
            authToken,
            mapOf<String, Any?>(
                "action" to "pass",
                "invitation_id" to invitationId,
                "rank_run_id" to rankRunId,
                "feedback" to feedback,
            ),
            serializeNulls = true,
        )
        // This logs "interest_sent" with decision "pass", the same event name as interest, so both
        // choices count together and split by decision.
        if (result is Result.Ok) {
            Analytics.capture("interest_sent", mapOf("invitation_id" to invitationId, "decision" to "pass"))
        }
        return result
    }

    /** Report a member or invitation; blank optional fields are left out. */
    suspend fun reportMember(
        authToken: String,
        reportedUserId: String? = null,
        invitationId: String? = null,
        reason: String,
        details: String? = null,
    ): Result<MutationResponse> =
        mutate(
            authToken,
            mutableMapOf<String, Any?>(
                "action" to "report_member",
                "reason" to reason,
            ).apply {
                // Only "reason" is always sent; each optional field appears only when it has
                // non-blank text, so a call with only a reason sends just "action" and "reason".
                if (!reportedUserId.isNullOrBlank()) put("reported_user_id", reportedUserId)
                if (!invitationId.isNullOrBlank()) put("invitation_id", invitationId)
                if (!details.isNullOrBlank()) put("details", details)
            },
        )

    /*
     * Builds one action request per invitation, matching, availability or feedback operation, and
     * sends each as a map keyed by an "action" string together with the caller's auth token. Calls
     * that read back a specific payload go through post with a response class; edits that only report
     * success or failure go through mutate and yield a MutationResponse. Invitation edits carry the
     * caller's last known version as expected_version, so the caller must hold a current version
     * before calling them. The class keeps no state of its own, so calls share nothing and may run in
     * any order.
     */
    /**
     * Sends the query, breadth and limit in one search_matches request and decodes the reply as a
     * SearchResponse. When the caller omits limit, 30 is sent.
     */
    suspend fun searchMatches(
        authToken: String,
        query: String,
        breadth: Int,
        limit: Int = 30,
    ): Result<SearchResponse> =
        post(
            authToken,
            mapOf(
                "action" to "search_matches",
                "query" to query,
                "breadth" to breadth,
                "limit" to limit,
            ),
            SearchResponse::class.java,
        )

    /**
     * Identifies the invitation under "invitation_id", as withdraw, setInvitationVisibility,
     * inviteCohost and messageHost also do, whereas the versioned edits below use "id".
     */
    suspend fun setFavorite(
        authToken: String,
        invitationId: String,
        favorite: Boolean,
    ): Result<FavoriteResponse> =
        post(
            authToken,
            mapOf(
                "action" to "set_favorite",
                "invitation_id" to invitationId,
                "favorite" to favorite,
            ),
            FavoriteResponse::class.java,
        )

    /**
     * All six feedback fields are passed through as given. The caller supplies idempotencyKey, so
     * resending the same feedback should reuse the same key.
     */
    suspend fun selectionReasonFeedback(
        authToken: String,
        recommendationId: String,
        factor: String,
        subtype: String,
        direction: String,
        claimKey: String,
        idempotencyKey: String,
    ): Result<SelectionReasonFeedbackResponse> =
        post(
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

    /**
     * Unlike archive and deleteUnpublished, this request carries no expected_version.
     */
    suspend fun withdraw(authToken: String, id: String): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "withdraw_interest",
                "invitation_id" to id,
            ),
        )

    suspend fun archive(authToken: String, id: String, version: Int): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "archive_invitation",
                "id" to id,
                "expected_version" to version,
            ),
        )

    suspend fun deleteUnpublished(authToken: String, id: String, version: Int): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "delete_unpublished_invitation",
                "id" to id,
                "expected_version" to version,
            ),
        )

    /**
     * Each (userId, outcome) pair becomes its own object, so [("a","b")] is sent as [{user_id:
     * "a", outcome: "b"}], and an empty list is sent as an empty attendance array.
     */
    suspend fun submitAttendance(
        authToken: String,
        encounterId: String,
        marks: List<Pair<String, String>>,
    ): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "submit_attendance",
                "encounter_id" to encounterId,
                "attendance" to marks.map { (userId, outcome) ->
                    mapOf("user_id" to userId, "outcome" to outcome)
                },
            ),
        )

    /**
     * Returns an ImproveResponse rather than a MutationResponse. Its proposal is what
     * applyImprovement below takes, and that call is made against the version the caller then
     * holds. When locale is omitted, "en" is sent.
     */
    suspend fun improve(
        authToken: String,
        id: String,
        version: Int,
        message: String,
        locale: String = "en",
    ): Result<ImproveResponse> =
        post(
            authToken,
            mapOf(
                "action" to "improve_invitation",
                "id" to id,
                "expected_version" to version,
                "message" to message,
                "locale" to locale,
            ),
            ImproveResponse::class.java,
        )

    /**
     * A null patch is sent as an empty map, so the patch key is always present. host_blurb and
     * regenerate_hero are copied from the proposal unchanged.
     */
    suspend fun applyImprovement(
        authToken: String,
        id: String,
        version: Int,
        proposal: ImproveProposal,
    ): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "apply_improvement",
                "id" to id,
                "expected_version" to version,
                "patch" to (proposal.patch ?: emptyMap<String, Any?>()),
                "host_blurb" to proposal.host_blurb,
                "regenerate_hero" to proposal.regenerate_hero,
            ),
        )

    /**
     * rebuildFromInvitation defaults to whether a brief was given. Passing a brief with the
     * default therefore sends both brief and rebuild_from_invitation=true, and passing neither
     * sends neither. An explicit false with a brief sends the brief alone.
     */
    suspend fun regenerateInvitationHero(
        authToken: String,
        id: String,
        prompt: String?,
        includeLikeness: Boolean,
        brief: Map<String, Any?>? = null,
        rebuildFromInvitation: Boolean = brief != null,
    ): Result<MutationResponse> =
        mutate(
            authToken,
            buildMap<String, Any?> {
                put("action", "regenerate_invitation_hero")
                put("id", id)
                put("include_likeness", includeLikeness)
                // A blank prompt is left out rather than sent empty.
                if (!prompt.isNullOrBlank()) {
                    put("prompt", prompt)
                }
                // The flag is only ever sent as true. When it is off, the key is left out rather
                // than sent as false.
                if (rebuildFromInvitation) {
                    put("rebuild_from_invitation", true)
                }
                if (brief != null) {
                    put("brief", brief)
                }
            },
        )

    /**
     * Sends only the id, with no expected_version.
     */
    suspend fun undoLastChange(authToken: String, id: String): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "undo_last_change",
                "id" to id,
            ),
        )

    /**
     * timeNote is sent only when it is non-null, so an empty string is still sent.
     */
    suspend fun setTimeWindows(
        authToken: String,
        id: String,
        version: Int,
        windows: List<TimeWindow>,
        timeNote: String? = null,
    ): Result<MutationResponse> =
        mutate(
            authToken,
            buildMap<String, Any?> {
                put("action", "set_time_windows")
                put("id", id)
                put("expected_version", version)
                if (timeNote != null) {
                    put("time_note", timeNote)
                }
                // dow, start and end are always written for each window. The order of windows
                // follows the list as given.
                put("time_windows", windows.map { w ->
                    buildMap<String, Any?> {
                        put("dow", w.dow)
                        put("start", w.start)
                        put("end", w.end)
                        // Blank date and timezone are omitted.
                        w.date?.takeIf { it.isNotBlank() }?.let { put("date", it) }
                        w.timezone.takeIf { it.isNotBlank() }?.let { put("timezone", it) }
                    }
                })
            },
        )

    /**
     * availability_times is always present and is an empty map by default. part_times is added
     * only when non-null.
     */
    suspend fun setAvailability(
        authToken: String,
        availability: Map<String, List<String>>,
        availabilityTimes: Map<String, Map<String, TimeRange>> = emptyMap(),
        partTimes: Map<String, TimeRange>? = null,
    ): Result<MutationResponse> =
        mutate(
            authToken,
            buildMap<String, Any?> {
                put("action", "set_availability")
                put("availability", availability)
                put("availability_times", availabilityTimes)
                if (partTimes != null) {
                    put("part_times", partTimes)
                }
            },
        )

    /**
     * serializeNulls is set to true, although every value in this map comes from a non-null
     * parameter.
     */
    suspend fun setAudience(
        authToken: String,
        id: String,
        version: Int,
        genderPreference: String,
        minCapacity: Int,
        capacity: Int,
    ): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "set_audience",
                "id" to id,
                "expected_version" to version,
                "gender_preference" to genderPreference,
                "min_capacity" to minCapacity,
                "capacity" to capacity,
            ),
            serializeNulls = true,
        )

    suspend fun setLanguages(
        authToken: String,
        id: String,
        version: Int,
        languages: List<String>,
    ): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "set_languages",
                "id" to id,
                "expected_version" to version,
                "languages" to languages,
            ),
        )

    /**
     * serializeNulls is set to true for this map, where venue_id, name and district are written
     * even when they hold null.
     */
    suspend fun setLocationCandidates(
        authToken: String,
        id: String,
        version: Int,
        locations: List<LocationCandidate>,
        locationNote: String? = null,
    ): Result<MutationResponse> =
        mutate(
            authToken,
            buildMap<String, Any?> {
                put("action", "set_location_candidates")
                put("id", id)
                put("expected_version", version)
                put("location_candidates", locations.map { loc ->
                    buildMap<String, Any?> {
                        put("venue_id", loc.venue_id)
                        put("name", loc.name)
                        put("district", loc.district)
                        // lat, lng and geo_confidence are left out when null, unlike the three
                        // fields above. A candidate without coordinates therefore carries no lat
                        // or lng keys.
                        if (loc.lat != null) {
                            put("lat", loc.lat)
                        }
                        if (loc.lng != null) {
                            put("lng", loc.lng)
                        }
                        if (loc.geo_confidence != null) {
                            put("geo_confidence", loc.geo_confidence)
                        }
                    }
                })
                if (locationNote != null) {
                    put("location_note", locationNote)
                }
            },
            serializeNulls = true,
        )

    /**
     * serializeNulls is set to true because price_pln is put as null for every model except
     * host_priced.
     */
    suspend fun setCostModel(
        authToken: String,
        id: String,
        version: Int,
        costModel: String,
        pricePln: Double? = null,
        costNote: String? = null,
        sponsorName: String = "",
    ): Result<MutationResponse> =
        mutate(
            authToken,
            buildMap<String, Any?> {
                put("action", "set_cost_model")
                put("id", id)
                put("expected_version", version)
                put("cost_model", costModel)
                // Price and sponsor are only kept for the cost model they belong to.
                put("price_pln", if (costModel == "host_priced") pricePln else null)
                // cost_note_any_model=true accompanies any non-null note, including an empty one.
                // Without a note, neither key is sent.
                if (costNote != null) {
                    put("cost_note", costNote)
                    put("cost_note_any_model", true)
                }
                put("sponsor_name", if (costModel == "sponsored") sponsorName else "")
            },
            serializeNulls = true,
        )

    suspend fun setInvitationVisibility(
        authToken: String,
        id: String,
        visibility: String,
    ): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "set_invitation_visibility",
                "invitation_id" to id,
                "visibility" to visibility,
            ),
        )

    /**
     * The email is sent as given.
     */
    suspend fun inviteCohost(authToken: String, id: String, email: String): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "invite_cohost",
                "invitation_id" to id,
                "email" to email,
            ),
        )

    /**
     * The body is sent as given, with no blank check, unlike the prompt in
     * regenerateInvitationHero.
     */
    suspend fun messageHost(authToken: String, id: String, body: String): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "message_host",
                "invitation_id" to id,
                "body" to body,
            ),
        )

    /*
     * Sends invitation-related actions to one backend function endpoint and decodes each JSON reply
     * into a typed Result. Every public call builds a map whose "action" key selects the server-side
     * operation. Most calls pass through post, and mutate is a thin wrapper over post for calls that
     * expect MutationResponse. post serializes the map with one of two Gson instances, attaches the
     * bearer and apikey headers, and hands the request to execute on the IO dispatcher.
     * listEventQuestions is the one call that builds its own request, so that it can use listClient
     * and retry a single time after a network failure.
     */
    // This file holds one part of SpotkaInvitationsClient: the suspend calls that post
    // invitation actions (event questions, invites, feedback, peer signals and external
    // invitations) to the backend function and decode the responses.
    // Members used here and declared in other parts:
    // private fun <T> execute(request: Request, klass: Class<T>, http: OkHttpClient = client): Result<T>
    // class ContactsMatchResponse
    // class ContactsOfferDismissResponse
    // class EventOutlineResponse
    // class EventQaAnswerResponse
    // class EventQaAskResponse
    // class EventQaListResponse
    // class EventQaStatusResponse
    // class ExternalInviteAcceptResponse
    // class ExternalInvitePeekResponse
    // class ExternalInvitesResponse
    // class GetEventFeedbackResponse
    // class ListPersonalEventInvitesResponse
    // class MutationResponse
    // class PersonalEventInviteResponse
    // class PlaceSuggestionsResponse
    // class PublicInvitationResponse
    // class RecordEventFeedbackResponse
    // class RecordMoreLikeThisResponse
    // class RecordPeerSignalsResponse
    // class RecordSelfReportResponse
    // abstract class Result<T>
    // class SharedInvitationOpenResponse
    // Event Q&A.
    suspend fun listEventQuestions(authToken: String, invitationRef: String): Result<EventQaListResponse> =
        withContext(Dispatchers.IO) {
            // This request copies the URL and headers that post builds, rather than calling post,
            // because it must go through listClient instead of the default client.
            val request = Request.Builder()
                .url("$supabaseUrl/functions/v1/spotka-invitations")
                .header("Authorization", "Bearer $authToken")
                .header("apikey", supabaseAnonKey)
                .post(
                    gson.toJson(
                        mapOf(
                            "action" to "list_event_questions",
                            "invitation_ref" to invitationRef,
                            "invitation_id" to invitationRef,
                        ),
                    ).toRequestBody(jsonMedia),
                )
                .build()
            // Passing listClient routes this call through the separate OkHttpClient, in place of
            // the default client that post's calls use.
            val result = execute(request, EventQaListResponse::class.java, listClient)
            // Retry once when the first attempt failed with a network error.
            if (result is Result.Error && result.errorCode == "network_error") {
                // The retry reuses the same built Request and happens once only. Its result is
                // returned as it is, whether it succeeds or fails again. Any error code other than
                // "network_error" skips the retry.
                execute(request, EventQaListResponse::class.java, listClient)
            } else {
                // A success, or an error with any other code, is returned without a second
                // attempt.
                result
            }
        }

    /**
     * The same ref is sent under both "invitation_ref" and "invitation_id", so the server can read
     * it from either key.
     */
    suspend fun askEventQuestion(authToken: String, invitationRef: String, question: String): Result<EventQaAskResponse> =
        post(
            authToken,
            mapOf(
                "action" to "ask_event_question",
                "invitation_ref" to invitationRef,
                "invitation_id" to invitationRef,
                "question" to question,
            ),
            EventQaAskResponse::class.java,
        )

    /**
     * Answers are addressed by question id alone, with no invitation ref in the payload.
     */
    suspend fun answerEventQuestion(authToken: String, questionId: String, answer: String): Result<EventQaAnswerResponse> =
        post(
            authToken,
            mapOf(
                "action" to "answer_event_question",
                "question_id" to questionId,
                "answer" to answer,
            ),
            EventQaAnswerResponse::class.java,
        )

    /**
     * Hide and retract share EventQaStatusResponse and differ only in the action string.
     */
    suspend fun hideEventQuestion(authToken: String, questionId: String): Result<EventQaStatusResponse> =
        post(
            authToken,
            mapOf(
                "action" to "hide_event_question",
                "question_id" to questionId,
            ),
            EventQaStatusResponse::class.java,
        )

    /**
     * Takes the same question_id payload shape as hideEventQuestion.
     */
    suspend fun retractEventQuestion(authToken: String, questionId: String): Result<EventQaStatusResponse> =
        post(
            authToken,
            mapOf(
                "action" to "retract_event_question",
                "question_id" to questionId,
            ),
            EventQaStatusResponse::class.java,
        )

    /**
     * accept is serialized as a JSON boolean, not a string.
     */
    suspend fun respondCohostInvite(
        authToken: String,
        id: String,
        accept: Boolean,
    ): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "respond_cohost_invite",
                "invitation_id" to id,
                "accept" to accept,
            ),
        )

    /**
     * Removes a cohost chosen by user id from the invitation given by id, and returns the generic
     * MutationResponse.
     */
    suspend fun removeCohost(
        authToken: String,
        id: String,
        cohostUserId: String,
    ): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "remove_cohost",
                "invitation_id" to id,
                "cohost_user_id" to cohostUserId,
            ),
        )

    /**
     * response is forwarded unchanged, with no trimming or validation here.
     */
    suspend fun respondMemberInvite(
        authToken: String,
        id: String,
        response: String,
    ): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "respond_member_invite",
                "invitation_id" to id,
                "response" to response,
            ),
        )

    /**
     * Both recipient fields are optional. If both are null or blank, only "action" and
     * "invitation_id" are sent.
     */
    suspend fun inviteMember(
        authToken: String,
        invitationId: String,
        email: String? = null,
        inviteeUserId: String? = null,
    ): Result<MutationResponse> =
        mutate(
            authToken,
            buildMap {
                put("action", "invite_member")
                put("invitation_id", invitationId)
                email?.takeIf { it.isNotBlank() }?.let { put("email", it.trim().lowercase()) }
                inviteeUserId?.takeIf { it.isNotBlank() }?.let {
                    // Both keys carry the same invitee id.
                    put("invitee_user_id", it)
                    // Because keys are added only when present, a blank inviteeUserId leaves out
                    // both keys together.
                    put("recipient_app_user_id", it)
                }
            },
        )

    // Personal event invite seats.
    suspend fun createPersonalEventInvite(
        authToken: String,
        invitationRef: String,
        recipientFirstName: String,
    ): Result<PersonalEventInviteResponse> =
        post(
            authToken,
            mapOf(
                "action" to "create_personal_event_invite",
                "invitation_id" to invitationRef,
                "recipient_first_name" to recipientFirstName.trim(),
            ),
            PersonalEventInviteResponse::class.java,
        )

    /**
     * This action takes the invite under the key "id", not "invitation_id".
     */
    suspend fun revokePersonalEventInvite(authToken: String, inviteId: String): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "revoke_personal_event_invite",
                "id" to inviteId,
            ),
        )

    /**
     * Lists the personal invite seats for one invitation id and decodes them into
     * ListPersonalEventInvitesResponse.
     */
    suspend fun listPersonalEventInvites(authToken: String, invitationId: String): Result<ListPersonalEventInvitesResponse> =
        post(
            authToken,
            mapOf(
                "action" to "list_personal_event_invites",
                "invitation_id" to invitationId,
            ),
            ListPersonalEventInvitesResponse::class.java,
        )

    /**
     * Feedback is looked up by the source table name and row id together, so the same call serves
     * any source kind.
     */
    suspend fun getEventFeedback(
        authToken: String,
        sourceTable: String,
        sourceId: String,
    ): Result<GetEventFeedbackResponse> =
        post(
            authToken,
            mapOf(
                "action" to "get_event_feedback",
                "source_table" to sourceTable,
                "source_id" to sourceId,
            ),
            GetEventFeedbackResponse::class.java,
        )

    // Event-outline preview.
    suspend fun eventOutline(authToken: String, invitationId: String): Result<EventOutlineResponse> =
        post(
            authToken,
            mapOf(
                "action" to "event_outline",
                "invitation_id" to invitationId,
            ),
            EventOutlineResponse::class.java,
        )

    /**
     * The invitation id goes under "id", and the draft map is nested as a JSON object. Because
     * serializeNulls is left false, the draft is written with the gson instance, not
     * gsonWithNulls.
     */
    suspend fun placeSuggestions(
        authToken: String,
        invitationId: String,
        draft: Map<String, Any?>,
    ): Result<PlaceSuggestionsResponse> =
        post(
            authToken,
            mapOf(
                "action" to "place_suggestions",
                "id" to invitationId,
                "draft" to draft,
            ),
            PlaceSuggestionsResponse::class.java,
        )

    suspend fun recordEventFeedback(
        authToken: String,
        sourceTable: String,
        sourceId: String,
        body: String? = null,
        rating: Int? = null,
        quotePublic: Boolean = false,
    ): Result<RecordEventFeedbackResponse> {
        // The map's value type is non-null Any, so optional fields can be added only after a null
        // check, as below.
        val payload = mutableMapOf<String, Any>(
            "action" to "record_event_feedback",
            "source_table" to sourceTable,
            "source_id" to sourceId,
            "quote_public" to quotePublic,
        )
        // Send body only when non-empty after trimming.
        val trimmedBody = body?.trim().orEmpty()
        // For example, a body of "   " becomes "" and is left out, while " Great night " is sent
        // as "Great night".
        if (trimmedBody.isNotEmpty()) {
            payload["body"] = trimmedBody
        }
        // A null rating is left out of the payload.
        if (rating != null) {
            // A rating of 0 is still sent, because only null is filtered out.
            payload["rating"] = rating
        }
        // Goes through post with the default serializer, so nothing beyond the keys added above is
        // written.
        return post(authToken, payload, RecordEventFeedbackResponse::class.java)
    }

    /**
     * The map becomes a JSON array of objects. For example, {"u1": true, "u2": false} is sent as
     * [{"user_id":"u1","meet_again":true},{"user_id":"u2","meet_again":false}]. An empty map sends
     * an empty array, and the element order follows the map's iteration order.
     */
    suspend fun recordPeerSignals(
        authToken: String,
        encounterId: String,
        signals: Map<String, Boolean>,
    ): Result<RecordPeerSignalsResponse> =
        post(
            authToken,
            mapOf(
                "action" to "record_peer_signals",
                "encounter_id" to encounterId,
                "signals" to signals.map { (counterpartUserId, meetAgain) ->
                    mapOf("user_id" to counterpartUserId, "meet_again" to meetAgain)
                },
            ),
            RecordPeerSignalsResponse::class.java,
        )

    /**
     * selfReport is sent verbatim under "self_report" for the given encounter.
     */
    suspend fun recordAttendanceSelfReport(
        authToken: String,
        encounterId: String,
        selfReport: String,
    ): Result<RecordSelfReportResponse> =
        post(
            authToken,
            mapOf(
                "action" to "record_attendance_self_report",
                "encounter_id" to encounterId,
                "self_report" to selfReport,
            ),
            RecordSelfReportResponse::class.java,
        )

    /**
     * This is the one call that sets serializeNulls, so post writes the body with gsonWithNulls.
     */
    suspend fun recordMoreLikeThis(
        authToken: String,
        encounterId: String,
        answer: String,
    ): Result<RecordMoreLikeThisResponse> =
        post(
            authToken,
            mapOf(
                "action" to "record_more_like_this",
                "encounter_id" to encounterId,
                "answer" to answer,
            ),
            RecordMoreLikeThisResponse::class.java,
            serializeNulls = true,
        )

    // External/host-link seats.
    suspend fun inviteExternal(
        authToken: String,
        invitationId: String,
        emails: List<String>,
    ): Result<ExternalInvitesResponse> =
        post(
            authToken,
            mapOf(
                "action" to "invite_external",
                "invitation_id" to invitationId,
                "emails" to emails,
            ),
            ExternalInvitesResponse::class.java,
        )

    /**
     * The hashes list is sent as a JSON array exactly as given, with no deduplication, filtering
     * or hashing here.
     */
    suspend fun contactsMatch(authToken: String, hashes: List<String>): Result<ContactsMatchResponse> =
        post(
            authToken,
            mapOf(
                "action" to "contacts_match",
                "hashes" to hashes,
            ),
            ContactsMatchResponse::class.java,
        )

    /**
     * The payload holds only the action key, and the caller is identified by the bearer token
     * alone.
     */
    suspend fun contactsOfferDismiss(authToken: String): Result<ContactsOfferDismissResponse> =
        post(authToken, mapOf("action" to "contacts_offer_dismiss"), ContactsOfferDismissResponse::class.java)

    /**
     * Returns the same ExternalInvitesResponse type as inviteExternal, so both calls can feed one
     * listing.
     */
    suspend fun listExternalInvites(authToken: String, invitationId: String): Result<ExternalInvitesResponse> =
        post(
            authToken,
            mapOf(
                "action" to "list_external_invites",
                "invitation_id" to invitationId,
            ),
            ExternalInvitesResponse::class.java,
        )

    /**
     * Sends both the parent invitation id and the specific invite id to the server.
     */
    suspend fun revokeExternalInvite(
        authToken: String,
        invitationId: String,
        inviteId: String,
    ): Result<MutationResponse> =
        mutate(
            authToken,
            mapOf(
                "action" to "revoke_external_invite",
                "invitation_id" to invitationId,
                "invite_id" to inviteId,
            ),
        )

    /**
     * Here the token from the external invite travels in the body, while the user's authToken is
     * the bearer.
     */
    suspend fun acceptExternalInvite(authToken: String, token: String): Result<ExternalInviteAcceptResponse> =
        post(
            authToken,
            mapOf(
                "action" to "accept_external_invite",
                "token" to token,
            ),
            ExternalInviteAcceptResponse::class.java,
        )

    // Peek and decline use the anon key as bearer, so they work before sign-in.
    suspend fun peekExternalInvite(token: String): Result<ExternalInvitePeekResponse> =
        post(
            supabaseAnonKey,
            mapOf(
                "action" to "peek_external_invite",
                "token" to token,
            ),
            ExternalInvitePeekResponse::class.java,
        )

    /**
     * Decline decodes into ExternalInviteAcceptResponse, the same type that acceptExternalInvite
     * returns.
     */
    suspend fun declineExternalInvite(token: String): Result<ExternalInviteAcceptResponse> =
        post(
            supabaseAnonKey,
            mapOf(
                "action" to "decline_external_invite",
                "token" to token,
            ),
            ExternalInviteAcceptResponse::class.java,
        )

    /**
     * Requires a caller token, unlike peekExternalInvite, even though it reads a public view of
     * the invitation.
     */
    suspend fun getPublicInvitation(authToken: String, invitationId: String): Result<PublicInvitationResponse> =
        post(
            authToken,
            mapOf(
                "action" to "get_public_invitation",
                "invitation_id" to invitationId,
            ),
            PublicInvitationResponse::class.java,
        )

    /**
     * kind and ref are forwarded unchanged, and the server decides how to resolve ref for each
     * kind.
     */
    suspend fun openSharedInvitation(
        authToken: String,
        kind: String,
        ref: String,
    ): Result<SharedInvitationOpenResponse> =
        post(
            authToken,
            mapOf(
                "action" to "open_shared_invitation",
                "kind" to kind,
                "ref" to ref,
            ),
            SharedInvitationOpenResponse::class.java,
        )

    /**
     * Fixes the response type to MutationResponse for the calls that use it, and passes
     * serializeNulls through to post.
     */
    private suspend fun mutate(
        authToken: String,
        body: Map<String, Any?>,
        serializeNulls: Boolean = false,
    ): Result<MutationResponse> = post(authToken, body, MutationResponse::class.java, serializeNulls)

    // `authToken` is sent as the bearer; the apikey header is always the anon key.
    private suspend fun <T> post(
        authToken: String,
        body: Map<String, Any?>,
        klass: Class<T>,
        serializeNulls: Boolean = false,
    ): Result<T> =
        withContext(Dispatchers.IO) {
            // serializeNulls chooses which Gson instance writes the body. Every action in this
            // class posts to the same function URL and differs only in the JSON map.
            val request = Request.Builder()
                .url("$supabaseUrl/functions/v1/spotka-invitations")
                .header("Authorization", "Bearer $authToken")
                .header("apikey", supabaseAnonKey)
                .post((if (serializeNulls) gsonWithNulls else gson).toJson(body).toRequestBody(jsonMedia))
                .build()

            // Calls execute without an http argument, so its default client is used. Only
            // listEventQuestions uses listClient.
            execute(request, klass)
        }

    /*
     * Defines the JSON shapes for attendance, co-host and invite data, plus a helper that runs an
     * OkHttp request and wraps the reply in a Result. Successful bodies are parsed with Gson into the
     * requested class. Failed bodies are read as a MutationResponse to pull out an error code and
     * message.
     */
    // ---------- Response Data Classes ----------

    data class AttendanceParticipant(
        val user_id: String = "",
        val display_name: String? = null,
        val avatar_url: String? = null,
        val outcome: String = "pending"
    )

    data class AttendanceDue(
        val encounter_id: String = "",
        val invitation_id: String? = null,
        val title: String = "",
        val starts_at: String? = null,
        val participants: List<AttendanceParticipant>? = null
    )

    /**
     * Every field has a default, so JSON keys missing from the reply keep these values instead of
     * failing the parse.
     */
    data class CoHost(
        val user_id: String = "",
        val display_name: String? = null,
        val avatar_url: String? = null,
        val status: String = "accepted",
        val reliability: Reliability? = null
    )

    data class CoHostInvite(
        val invitation_id: String = "",
        val title: String = "",
        val hero_image_url: String? = null,
        val host_display_name: String? = null
    )

    // ---------- Mutation Response Types ----------

    data class ApiError(
        val code: String? = null,
        val message: String? = null,
        val field_errors: Map<String, String>? = null
    )

    private fun <T> execute(request: Request, klass: Class<T>, http: OkHttpClient = client): Result<T> {
        return try {
            // use closes the response even when parsing throws.
            http.newCall(request).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                val ok = resp.isSuccessful

                if (ok) {
                    val obj = gson.fromJson(body, klass)
                    Result.Ok(obj)
                } else {
                    // runCatching turns a non-JSON error body into a null err, so the fallback
                    // code applies.
                    val err = runCatching { gson.fromJson(body, MutationResponse::class.java)?.error }.getOrNull()
                    val code = err?.code ?: "encounter_request_failed"
                    // Prefer the server message, then the joined field errors, then the error code.
                    val message = err?.message?.takeIf { it.isNotBlank() }
                        ?: err?.field_errors?.values?.joinToString(" ")?.takeIf { it.isNotBlank() }
                        ?: err?.code
                    // Example: a 422 reply with a blank message and field_errors {title: required}
                    // gives the message "required".
                    Result.Error(resp.code, code, message, err?.field_errors)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not turned into an error result.
            throw e
        } catch (e: Exception) {
            // -1 stands for no HTTP status, covering I/O failures and parse exceptions on a
            // successful body.
            Result.Error(-1, "network_error", e.message)
        }
    }

    /*
     * Plain data classes for invitation-related API payloads: contact matches, contact offer
     * dismissals, debug model settings and event feedback. Every field has a default, so each class
     * can be built with no arguments, and list fields start empty. Only DebugModelsConfig holds logic,
     * turning its loosely typed model entries into key strings.
     */
    /**
     * Client API pour les invitations.
     */
    data class ContactMatch(
        val hash: String = "",
        val member_id: String = "",
        val display_name: String? = null,
        val avatar_url: String? = null
    )

    /**
     * ok defaults to true and error to null, so a bare instance reads as success with no matches.
     */
    data class ContactsMatchResponse(
        val ok: Boolean = true,
        val matches: List<ContactMatch> = emptyList(),
        val error: ApiError? = null
    )

    data class ContactsOfferDismissResponse(
        val ok: Boolean = true,
        val error: ApiError? = null
    )

    data class DebugModelsConfig(
        val enabled: Boolean = false,
        val match_models: List<Any>? = null,
        val idea_models: List<String>? = null
    ) {
        /** Builds "primary::critic" keys; a plain string entry is used as both. */
        fun matchVariantKeys(): List<String> = match_models?.mapNotNull { raw ->
            when (raw) {
                is String -> raw.trim().takeIf { it.isNotBlank() }?.let { "$it::$it" }
                is Map<*, *> -> {
                    // The cast is unchecked, but values are read with as?, so a non-string primary
                    // or critic becomes empty.
                    @Suppress("UNCHECKED_CAST")
                    val map = raw as Map<String, Any?>
                    val primary = (map["primary"] as? String)?.trim().orEmpty()
                    val critic = (map["critic"] as? String)?.trim().orEmpty()
                    // For example, {"primary": " a ", "critic": "b"} gives "a::b", while a missing
                    // or blank critic drops the entry.
                    if (primary.isBlank() || critic.isBlank()) null else "$primary::$critic"
                }
                else -> null
            }
        } ?: emptyList()
    }

    data class EventFeedback(
        val id: String? = null,
        val feedback_id: String? = null,
        val rail_id: String? = null,
        val status: String? = null,
        val source_table: String? = null,
        val source_id: String? = null,
        val body: String? = null,
        val rating: Int? = null,
        val quote_public: Boolean = false,
        val created_at: String? = null
    )

    data class EventFeedbackPerson(
        val user_id: String = "",
        val display_name: String? = null,
        val avatar_url: String? = null,
        val is_host: Boolean = false,
        val meet_again: Boolean = false
    )

    /*
     * Holds the data shapes for invitation event outlines and for asking and answering event
     * questions. Each response type pairs an ok flag that defaults to true with an optional data
     * payload and an optional ApiError, and the outline data nests a card of display texts.
     */
    /**
     * Every field defaults to null, so a card built with no arguments is valid and any text may be
     * absent.
     */
    data class EventOutlineCard(
        val title: String? = null,
        val summary: String? = null,
        val host_name: String? = null,
        val hero_image_url: String? = null,
        val when_text: String? = null,
        val location_text: String? = null,
        val cost_text: String? = null,
        val time_note_text: String? = null,
        val location_note_text: String? = null,
        val cost_note_text: String? = null,
        val capacity_text: String? = null,
        val languages_text: String? = null
    )

    data class EventOutlineData(
        val invitation_id: String? = null,
        val calendar_event_id: String? = null,
        val reason: String? = null,
        val reason_text: String? = null,
        val outline: EventOutlineCard? = null
    )

    /**
     * Since ok defaults to true, a response built without setting it reads as successful even when
     * data is null.
     */
    data class EventOutlineResponse(
        val ok: Boolean = true,
        val data: EventOutlineData? = null,
        val error: ApiError? = null
    )

    data class EventQaAnswerData(
        val question: EventQuestion? = null
    )

    data class EventQaAnswerResponse(
        val ok: Boolean = true,
        val data: EventQaAnswerData? = null,
        val error: ApiError? = null
    )

    /**
     * Both counts are nullable, so a missing remaining_questions stays null rather than zero.
     */
    data class EventQaAskData(
        val question: EventQuestion? = null,
        val remaining_questions: Int? = null,
        val max_questions_per_event: Int? = null
    )

    data class EventQaAskResponse(
        val ok: Boolean = true,
        val data: EventQaAskData? = null,
        val error: ApiError? = null
    )

    /*
     * Plain data shapes for an event's question-and-answer feature: a list payload carrying quota
     * counters and questions, a single-question status payload, and response wrappers pairing an ok
     * flag with data or an ApiError. Every field has a default, so each class can be built with no
     * arguments.
     */
    // Data classes for event question and answer lists, question status and questions, and their responses.
    /**
     * Every field defaults to null, so absent counters stay null rather than zero.
     */
    data class EventQaListData(
        val invitation_id: String? = null,
        val questions: List<EventQuestion>? = null,
        val remaining_questions: Int? = null,
        val max_questions_per_event: Int? = null,
        val used_questions: Int? = null,
        val is_host: Boolean? = null,
    )

    /**
     * ok defaults to true, so a response built without ok reads as successful.
     */
    data class EventQaListResponse(
        val ok: Boolean = true,
        val data: EventQaListData? = null,
        val error: ApiError? = null,
    )

    data class EventQaStatusData(
        val question_id: String? = null,
        val status: String? = null,
        val remaining_questions: Int? = null,
        val max_questions_per_event: Int? = null,
    )

    data class EventQaStatusResponse(
        val ok: Boolean = true,
        val data: EventQaStatusData? = null,
        val error: ApiError? = null,
    )

    /**
     * id and question default to empty strings rather than null; the other fields stay null when
     * absent.
     */
    data class EventQuestion(
        val id: String = "",
        val question: String = "",
        val answer: String? = null,
        val answer_status: String? = null,
        val asker_display_name: String? = null,
        val asker_avatar_url: String? = null,
        val created_at: String? = null,
        val answered_at: String? = null,
        val status: String? = null,
        val moderation_reason: String? = null,
        val appeal_url: String? = null,
    )

    /*
     * Data holders for external invitation payloads, with a default for every field so each class can
     * be built from partial input.
     */
    data class ExternalInvite(
        val id: String = "",
        val invitation_id: String = "",
        val email: String = "",
        val status: String = "pending",
        val created_at: String? = null,
        val sent_at: String? = null,
        val accepted_at: String? = null,
        val accepted_user_id: String? = null,
        val send_error: String? = null,
        val reason: String? = null
    )

    /**
     * When those fields are absent, status defaults to accepted and already to false.
     */
    data class ExternalInviteAcceptData(
        val invitation_id: String = "",
        val status: String = "accepted",
        val state: String? = null,
        val already: Boolean = false
    )

    /**
     * Both data and error default to null, while ok defaults to true.
     */
    data class ExternalInviteAcceptResponse(
        val ok: Boolean = true,
        val data: ExternalInviteAcceptData? = null,
        val error: ApiError? = null
    )

    /**
     * Status defaults to pending, and email and the nested invitation stay null when missing.
     */
    data class ExternalInvitePeekData(
        val status: String = "pending",
        val email: String? = null,
        val invitation: ExternalInvitePeekInvitation? = null
    )

    /*
     * Groups data holders for invitation peeks and invite lists inside one object; every property has
     * a default, so each class can be built with no arguments.
     */
    // Nested data holders for external invitation peeks and invite lists.
    // ── Response models ──────────────────────────────────────────────────────────

    data class ExternalInvitesData(
        val invitation_id: String = "",
        val invites: List<ExternalInvite> = emptyList(),
    )

    /**
     * The defaults describe success with neither payload nor error; nothing here ties ok to which
     * of data or error is set, so callers null-check each.
     */
    data class ExternalInvitePeekResponse(
        val ok: Boolean = true,
        val data: ExternalInvitePeekData? = null,
        val error: ApiError? = null,
    )

/**
 * Only id, title and status are non-null, falling back to empty strings; every other field, lists
 * included, stays null when not supplied rather than empty.
 */
data class ExternalInvitePeekInvitation(
        val id: String = "",
        val title: String = "",
        val status: String = "",
        val description: String? = null,
        val host_blurb: String? = null,
        val hero_image_url: String? = null,
        val host_display_name: String? = null,
        val host_avatar_url: String? = null,
        val activity_title: String? = null,
        val time_windows: List<TimeWindow>? = null,
        val event_starts_at: String? = null,
        val event_ends_at: String? = null,
        val source_city_event_id: String? = null,
        val source_city_event_url: String? = null,
        val location_candidates: List<LocationCandidate>? = null,
        val cost_model: String? = null,
        val price_pln: Double? = null,
        val expected_cost: ExpectedCost.Payload? = null,
        val constraints: InvitationConstraints? = null,
        val languages: List<String>? = null,
        val capacity: Int? = null,
        val min_capacity: Int? = null,
        val gender_preference: String? = null,
    )

    /*
     * Nested data classes carry invitation, feedback, guest and improvement data. The responses share
     * an ok/data/error shape, and only HeroBrief builds an outgoing payload.
     */
    // Response and request data holders for invitation, feedback, guest and
    // improvement calls.
    data class ImproveData(
        val proposal: ImproveProposal? = null,
    )

    data class HeroBrief(
        val activity: String,
        val headcount: Int,
        val place: String,
        val sceneMood: String,
        val style: String,
        val includeLikeness: Boolean = false,
    ) {
        /**
         * Maps each property to a snake_case key and always adds confirmed=true. For example,
         * headcount 4 with includeLikeness unset yields seven entries, including "headcount" to 4,
         * "include_likeness" to false and "confirmed" to true.
         */
        fun toPayload(): Map<String, Any> = mapOf(
            "activity" to activity,
            "headcount" to headcount,
            "place" to place,
            "scene_mood" to sceneMood,
            "style" to style,
            "include_likeness" to includeLikeness,
            "confirmed" to true,
        )
    }

    data class ExternalInvitesResponse(
        val ok: Boolean = true,
        val data: ExternalInvitesData? = null,
        val error: ApiError? = null,
    )

    /**
     * Unlike the other responses, ok defaults to false here and error is a plain String rather
     * than an ApiError.
     */
    data class FavoriteResponse(
        val ok: Boolean = false,
        val is_favorite: Boolean? = null,
        val error: String? = null,
    )

    data class GuestState(
        val user_id: String = "",
        val display_name: String? = null,
        val avatar_url: String? = null,
        val reliability: Reliability? = null,
        val state: String? = null,
    )

    data class GetEventFeedbackResponse(
        val ok: Boolean = true,
        val data: GetEventFeedbackData? = null,
        val error: ApiError? = null,
    )

    /**
     * Every field defaults to null except viewer_is_host, which defaults to false.
     */
    data class GetEventFeedbackData(
        val feedback: EventFeedback? = null,
        val people: List<EventFeedbackPerson>? = null,
        val self_report: String? = null,
        val viewer_is_host: Boolean = false,
        val more_like_this: String? = null,
    )

    /*
     * Declares plain data types for invitations: a host's improvement proposal, the reply to it, and
     * the full Invitation record. No methods or shared state exist here, so there is no required call
     * order; each type only carries values. Almost every property is nullable or has a default, so an
     * Invitation can be built from just its id. In that case it comes out as status "draft", version
     * 1, capacity 2, cost_model "free" and host_role "peer".
     */
    /**
     * Acts only as a namespace for the nested types; it holds no fields and does nothing at runtime.
     */
    /** Host suggestion / patch proposal. */
    data class ImproveProposal(
        val suggestion: String? = null,
        val patch: Map<String, Any?>? = null,
        val host_blurb: String? = null,
        val regenerate_hero: Boolean = false,
    )

    /**
     * A no-argument instance has ok true with data and error both null. A caller cannot treat ok
     * alone as proof that data is present. Nothing here stops ok, data and error from disagreeing,
     * for example ok true while error is set, so callers should check each one.
     */
    data class ImproveResponse(val ok: Boolean = true, val data: ImproveData? = null, val error: ApiError? = null)

    // ── Model ────────────────────────────────────────────────────────────────

    data class Invitation(
        val id: String,
        val public_share_url: String? = null,
        val status: String = "draft",
        val version: Int = 1,
        val title: String = "",
        val short_title: String? = null,
        val description: String = "",
        val theme: String? = null,
        val activity_id: String? = null,
        val activity_title: String? = null,
        val time_windows: List<TimeWindow>? = null,
        val event_starts_at: String? = null,
        val event_ends_at: String? = null,
        val source_city_event_id: String? = null,
        val venue_hours: Map<String, Any?>? = null,
        val location_candidates: List<LocationCandidate>? = null,
        val max_travel_minutes: Int? = null,
        val cost_model: String = "free",
        val price_pln: Double? = null,
        val expected_cost: ExpectedCost.Payload? = null,
        val constraints: InvitationConstraints? = null,
        val capacity: Int = 2,
        val min_capacity: Int? = null,
        val languages: List<String>? = null,
        val gender_preference: String? = null,
        val host_role: String = "peer",
        val appeal_breadth: String? = null,
        val host_hook: String? = null,
        val host_display_name: String? = null,
        val host_avatar_url: String? = null,
        val hero_image_url: String? = null,
        val hero_image_card_url: String? = null,
        val hero_image_thumb_url: String? = null,
        val hero_image_lqip: String? = null,
        val hero_image_status: String? = null,
        val hero_image_prompt: String? = null,
        val host_blurb: String? = null,
        val cohosts: List<CoHost>? = null,
        val viewer_is_host: Boolean? = null,
        val viewer_is_owner: Boolean? = null,
        val viewer_cohost_user_id: String? = null,
        val visibility: String? = null,
        val host_reliability: Reliability? = null,
        val interested_count: Int? = null,
        val interested_preview: List<PersonChip>? = null,
        val guest_states: List<GuestState>? = null,
        val confirmed_attendees: List<PersonChip>? = null,
        val confirmed_attendee_count: Int? = null,
        val active_guest_count: Int? = null,
        val guest_seats_remaining: Int? = null,
        val has_upcoming_encounter: Boolean? = null,
        val latest_guest_activity_at: String? = null,
        val published_at: String? = null,
        val created_at: String? = null,
        val updated_at: String? = null,
    )

    /**
     * The object holds no state and only scopes the nested type, which callers name as
     * SpotkaInvitationsClient.Invitation.
     */

    /*
     * Defines the data shapes for invitations, nested in SpotkaInvitationsClient, which holds no state
     * or methods here. Invitation embeds InvitationConstraints and lists of other nested types. The
     * list response wraps ListPersonalEventInvitesData alongside an ok flag and an optional ApiError.
     * Optional fields have defaults, so a value can be built from its required fields alone.
     */
    /**
     * Stops the naming lint check from flagging the snake_case property names in the nested classes.
     */
    @Suppress("PropertyName")
    /**
     * Every field is nullable and defaults to null, so an empty instance is valid. A null
     * requires_host_approval stays distinct from false.
     */
    data class InvitationConstraints(
        val requires_host_approval: Boolean? = null,
        val gender: String? = null,
        val time_note: String? = null,
        val location_note: String? = null,
        val cost_note: String? = null,
        val sponsor_name: String? = null,
    )

    /**
     * ok defaults to true, and data and error both default to null. The constructor does not tie
     * ok to either field, so callers read ok, data and error separately.
     */
    data class ListPersonalEventInvitesResponse(
        val ok: Boolean = true,
        val data: ListPersonalEventInvitesData? = null,
        val error: ApiError? = null,
    )

    /**
     * invites defaults to an empty list rather than null, so callers can iterate it directly,
     * while invitation_id may still be null.
     */
    data class ListPersonalEventInvitesData(
        val invitation_id: String? = null,
        val invites: List<PersonalEventInviteRow> = emptyList(),
    )

    /*
     * Defines the data shapes for invitation matches and their candidate venues, with no behaviour of
     * their own. A Match carries its host, timing, cost, capacity, attendees and the viewer's own
     * state, and holds a list of LocationCandidate entries among several nested lists. Almost every
     * field is nullable or defaulted, so a Match can be built from sparse input, and callers must
     * handle absent values.
     */
    /**
     * Holds no state or methods; it only scopes the two data classes, which are referenced as
     * SpotkaInvitationsClient.Match and SpotkaInvitationsClient.LocationCandidate.
     */
    /**
     * Every field defaults to null, so any subset may be present: lat and lng can be missing
     * independently, and no_fixed_venue has three states (true, false, unknown).
     */
    data class LocationCandidate(
        val venue_id: String? = null,
        val name: String? = null,
        val district: String? = null,
        val maps_url: String? = null,
        val lat: Double? = null,
        val lng: Double? = null,
        val geo_confidence: String? = null,
        val no_fixed_venue: Boolean? = null
    )

    data class Match(
        val invitation_id: String,
        val host_display_name: String? = null,
        val host_avatar_url: String? = null,
        val host_user_id: String? = null,
        val active_guest_count: Int? = null,
        val guest_seats_remaining: Int? = null,
        val hero_image_url: String? = null,
        val hero_image_card_url: String? = null,
        val hero_image_thumb_url: String? = null,
        val hero_image_lqip: String? = null,
        val host_blurb: String? = null,
        val cohosts: List<CoHost>? = null,
        val host_one_liner: String? = null,
        val title: String = "",
        val description: String = "",
        val theme: String? = null,
        val activity_title: String? = null,
        val time_windows: List<TimeWindow>? = null,
        val event_starts_at: String? = null,
        val event_ends_at: String? = null,
        val source_city_event_id: String? = null,
        val source_city_event_url: String? = null,
        val location_candidates: List<LocationCandidate>? = null,
        val cost_model: String = "free",
        val price_pln: Double? = null,
        val expected_cost: ExpectedCost.Payload? = null,
        val constraints: InvitationConstraints? = null,
        val capacity: Int = 2,
        val min_capacity: Int? = null,
        val languages: List<String>? = null,
        val gender_preference: String? = null,
        val appeal_breadth: String? = null,
        val guest_pitch: String? = null,
        val reason: String? = null,
        val selection_reasons: List<SelectionReason>? = null,
        val concern: String? = null,
        val adjustment: String? = null,
        val interested_count: Int? = null,
        val interested_preview: List<PersonChip>? = null,
        val confirmed_attendees: List<PersonChip>? = null,
        val confirmed_attendee_count: Int? = null,
        val viewer_interest_state: String? = null,
        val host_reliability: Reliability? = null,
        val is_favorite: Boolean = false,
        val shared_invitation_kind: String? = null,
        val shared_invitation_ref: String? = null,
        val host_pronoun: String? = null,
        @Transient val local_counts_pending: Boolean = false
    )

    /*
     * Defines nested data types for invitation matches and holds no state of its own. Match carries
     * one invitation's host, schedule, location, cost, capacity, attendee and viewer-interest details;
     * only the id is required, and the later fields have
     * defaults. MatchModelPair holds two optional strings and reduces them to a single key.
     */
    /**
     * Nested types are reached through this object, for example SpotkaInvitationsClient.Match.
     */
    // ── Models ─────────────────────────────────────────────────────────────────────

    /**
     * Both values default to null, so an empty instance is valid but gives no variant key.
     */
    data class MatchModelPair(
        val primary: String? = null,
        val critic: String? = null,
    ) {
        /// Returns "primary::critic" when both trimmed values are non-empty, otherwise null.
        fun variantKey(): String? {
            // A null value becomes an empty string here, so null and whitespace-only inputs are
            // handled the same way.
            val p = primary?.trim() ?: ""
            val c = critic?.trim() ?: ""
            // The key is built from the trimmed values, so primary " a " with critic "b" gives
            // "a::b". If either value is blank after trimming, the result is null.
            return if (p.isNotEmpty() && c.isNotEmpty()) "$p::$c" else null
        }
    }

    /*
     * Declares plain data holders for invitation data, nested in one singleton object so they are
     * referenced as SpotkaInvitationsClient.MemberInvite and so on. Every property has a default, so
     * each class can be built with no arguments.
     */
    // ───────── Data ─────────

    data class MatchVariant(
        val tag: String? = null,
        val display_name: String? = null,
        val matches: List<Match> = emptyList(),
    )

    /**
     * All three maps are keyed by String and default to empty maps, so the maps themselves are
     * never null, though a lookup for an absent key still returns null.
     */
    data class MemberAvailability(
        val availability: Map<String, List<String>> = emptyMap(),
        val availability_times: Map<String, Map<String, TimeRange>> = emptyMap(),
        val part_times: Map<String, TimeRange> = emptyMap(),
    )

    /**
     * Only invitation_id and title are non-null, defaulting to empty strings; every other field is
     * nullable and defaults to null, so readers must handle null for each optional detail.
     */
    data class MemberInvite(
        val invitation_id: String = "",
        val conversation_id: String? = null,
        val title: String = "",
        val hero_image_url: String? = null,
        val host_blurb: String? = null,
        val description: String? = null,
        val guest_pitch: String? = null,
        val time_windows: List<TimeWindow>? = null,
        val event_starts_at: String? = null,
        val event_ends_at: String? = null,
        val source_city_event_id: String? = null,
        val source_city_event_url: String? = null,
        val location_candidates: List<LocationCandidate>? = null,
        val cost_model: String? = null,
        val price_pln: Double? = null,
        val expected_cost: ExpectedCost.Payload? = null,
        val constraints: InvitationConstraints? = null,
        val capacity: Int? = null,
        val min_capacity: Int? = null,
        val languages: List<String>? = null,
        val gender_preference: String? = null,
        val invited_by_name: String? = null,
        val invited_by_avatar_url: String? = null,
    )

    /*
     * Holds the response shapes for invitation changes and for a user's list of interests, nested
     * inside SpotkaInvitationsClient. MutationResponse carries an ok flag, optional data, a gate and
     * an error, and MutationData in turn can hold a MutationInvitation patch. Nearly every field is
     * nullable with a null default, so an instance can be built with any keys left out.
     */
    /**
     * Nothing but nested types is declared here, so the class only groups them under one name.
     */
    /**
     * A partial invitation record, used as MutationData.status_patch; any field left out stays
     * null.
     */
    data class MutationInvitation(
        val id: String? = null,
        val status: String? = null,
        val version: Int? = null,
        val visibility: String? = null,
        val public_share_url: String? = null,
    )

    data class MutationGate(
        val has_three_published: Boolean? = null,
        val published_count: Int? = null,
    )

    /**
     * Gathers the fields of different mutation results in one type, so each caller reads only the
     * fields it needs. An unset Boolean here is null, which is distinct from false.
     */
    data class MutationData(
        val explanation: String? = null,
        val portfolio_warning: String? = null,
        val rerank_required: Boolean? = null,
        val invitation_id: String? = null,
        val cohosts: List<CoHost>? = null,
        val invitation: Invitation? = null,
        val already: Boolean? = null,
        val dismissed: Boolean? = null,
        val status_patch: MutationInvitation? = null,
        val joined: Boolean? = null,
        val encounter_created: Boolean? = null,
        val state: String? = null,
        val seat_pending_reason: String? = null,
    )

    /**
     * ok defaults to true, so an instance built without an ok value reports true even when error
     * is set.
     */
    data class MutationResponse(
        val ok: Boolean = true,
        val data: MutationData? = null,
        val onboarding_gate: MutationGate? = null,
        val error: ApiError? = null,
        val invitation: Invitation? = null,
    ) {
        // The created invitation may arrive nested in `data` or at the top level.
        fun createdInvitation(): Invitation? = data?.invitation ?: invitation
    }

    /*
     * Defines the shape of one interest record as a flat value type in which every property has a
     * default, so it can be built with no arguments or with any subset of fields. Non-null fields fall
     * back to an empty string, a state of "interested", a capacity of 2 and a count of 0, while the
     * others stay null when absent.
     */
    /**
     * Holds no state or methods and only namespaces MyInterest, a data class: records with equal
     * fields compare equal, and copy() can change single fields. Its nested types PersonChip,
     * TimeWindow, LocationCandidate and ExpectedCost.Payload set the record's wider shape.
     */
    /**
     * An invitation the user has shown interest in, with the preview
     * fields its row needs.
     */
    data class MyInterest(
        val invitation_id: String = "",
        val public_share_url: String? = null,
        val visibility: String? = null,
        val state: String = "interested",
        val title: String = "",
        val capacity: Int = 2,
        val min_capacity: Int? = null,
        val hero_image_url: String? = null,
        val host_display_name: String? = null,
        val host_avatar_url: String? = null,
        val host_reliability: Reliability? = null,
        val interested_count: Int = 0,
        val has_upcoming_encounter: Boolean? = null,
        val has_upcoming_plan: Boolean? = null,
        val calendar_event_id: String? = null,
        val group_conversation_id: String? = null,
        val seat_pending_reason: String? = null,
        val interested_preview: List<PersonChip>? = null,
        val confirmed_attendees: List<PersonChip>? = null,
        val confirmed_attendee_count: Int? = null,
        val host_user_id: String? = null,
        val description: String? = null,
        val theme: String? = null,
        val activity_title: String? = null,
        val guest_pitch: String? = null,
        val host_blurb: String? = null,
        val time_windows: List<TimeWindow>? = null,
        val event_starts_at: String? = null,
        val event_ends_at: String? = null,
        val source_city_event_id: String? = null,
        val source_city_event_url: String? = null,
        val location_candidates: List<LocationCandidate>? = null,
        val cost_model: String? = null,
        val price_pln: Double? = null,
        val expected_cost: ExpectedCost.Payload? = null,
        val constraints: InvitationConstraints? = null,
        val languages: List<String>? = null,
        val gender_preference: String? = null,
    )

    /*
     * Declares plain data holders for invitation payloads: a person chip, a user's interest in an
     * invitation, and a personal event invite with its response wrapper. Every property has a default,
     * so any of these can be built from any subset of fields. MyInterest nests PersonChip lists for
     * the interested preview and confirmed attendees. PersonalEventInviteResponse carries
     * PersonalEventInviteData beside an ApiError.
     */
    /**
     * user_id defaults to the empty string rather than null, so it is never null, while the other
     * chip fields stay null when absent.
     */
    data class PersonChip(
        val user_id: String = "",
        val display_name: String? = null,
        val avatar_url: String? = null,
        val reliability: Reliability? = null,
    )

    data class PersonalEventInviteData(
        val id: String? = null,
        val token: String? = null,
        val public_url: String? = null,
        val invitation_id: String? = null,
        val recipient_first_name: String? = null,
        val sender_display_name: String? = null,
        val status: String? = null,
        val event_title: String? = null,
        val share_message: String? = null,
    )

    /**
     * ok defaults to true, so an instance built without ok reads as successful even when error is
     * set; data and error may both be null.
     */
    data class PersonalEventInviteResponse(
        val ok: Boolean = true,
        val data: PersonalEventInviteData? = null,
        val error: ApiError? = null,
    )

    /*
     * Holds the data shapes for invitation rows, place suggestions and public invitation lookups, as
     * nested classes of one object. Every field has a default, so any subset of values can be
     * supplied, and both response classes use the same ok, data and error envelope.
     */
    /**
     * Only id, mine and optimistic are non-nullable, so code reading the other fields must handle
     * null.
     */
    data class PersonalEventInviteRow(val id: String = "", val invitation_id: String? = null, val recipient_first_name: String? = null, val sender_display_name: String? = null, val status: String? = null, val mine: Boolean = false, val created_at: String? = null, val opened_at: String? = null, val accepted_at: String? = null, val revoked_at: String? = null, val optimistic: Boolean = false)
    data class PlaceSuggestionRow(val venue_id: String? = null, val name: String? = null, val address: String? = null, val district: String? = null, val latitude: Double? = null, val longitude: Double? = null, val kind: String? = null, val reasons: List<String>? = null)
    data class PlaceSuggestionsData(val suggestions: List<PlaceSuggestionRow>? = null, val fallback_query: String? = null)
    /**
     * ok stays true unless it is set explicitly, even when error is filled in.
     */
    data class PlaceSuggestionsResponse(val ok: Boolean = true, val data: PlaceSuggestionsData? = null, val error: ApiError? = null)
    data class PublicInvitationData(val invitation_id: String? = null, val invitation: Match? = null)
    data class PublicInvitationResponse(val ok: Boolean = true, val data: PublicInvitationData? = null, val error: ApiError? = null)

    /*
     * Data holders for invitation results: a reliability tally, and response envelopes that each pair
     * an ok flag with an optional data payload and an optional ApiError.
     */
    /**
     * Every count starts at zero and both badge flags at false, so a value built without arguments
     * shows no activity and no badge.
     */
    data class Reliability(
        val committed_events: Int = 0,
        val attended_count: Int = 0,
        val hosted_events: Int = 0,
        val host_cancelled_count: Int = 0,
        val show_guest_badge: Boolean = false,
        val show_host_badge: Boolean = false,
    )

    /** One attendance tally shown beside a member or an event: its key, label and count. */
    data class AttendanceCounter(val key: String = "", val label: String? = null, val count: Int = 0)

    /**
     * ok defaults to true, so an instance built without it reads as success even when data is null
     * or error is set.
     */
    data class RecordEventFeedbackResponse(
        val ok: Boolean = true,
        val data: EventFeedback? = null,
        val error: ApiError? = null,
    )

    /**
     * recorded and cleared default to zero; people stays null rather than an empty list when
     * absent.
     */
    data class RecordPeerSignalsData(
        val encounter_id: String? = null,
        val recorded: Int = 0,
        val cleared: Int = 0,
        val people: List<EventFeedbackPerson>? = null,
    )

    data class RecordPeerSignalsResponse(
        val ok: Boolean = true,
        val data: RecordPeerSignalsData? = null,
        val error: ApiError? = null,
    )

    data class RecordSelfReportData(
        val encounter_id: String? = null,
        val self_report: String? = null,
    )

    data class RecordSelfReportResponse(
        val ok: Boolean = true,
        val data: RecordSelfReportData? = null,
        val error: ApiError? = null,
    )

    /**
     * taste_applied defaults to false unless explicitly set.
     */
    data class RecordMoreLikeThisData(
        val encounter_id: String? = null,
        val more_like_this: String? = null,
        val taste_applied: Boolean = false,
    )

    data class RecordMoreLikeThisResponse(
        val ok: Boolean = true,
        val data: RecordMoreLikeThisData? = null,
        val error: ApiError? = null,
    )

    /*
     * Groups the types used to describe invitation search results and feedback on selection reasons: a
     * sealed success-or-error wrapper plus plain response data classes. Every response field has a
     * default, so any field can be left out when building one.
     */
    /**
     * Because the class is sealed, a when over Result that handles both Ok and Error is
     * exhaustive.
     */
    sealed class Result<out T> {
        data class Ok<T>(val data: T) : Result<T>()
        /**
         * Because T is declared out, extending Result<Nothing> makes an Error a subtype of
         * Result<T> for every T, so one Error value can stand for any call's failure.
         */
        data class Error(
            val statusCode: Int,
            val errorCode: String,
            val message: String? = null,
            /** Per-field error messages, keyed by field name. */
            val fieldErrors: Map<String, String>? = null,
        ) : Result<Nothing>()
    }

    /** Invitation search response. */
    data class SearchResponse(
        val ok: Boolean = false,
        val matches: List<Match> = emptyList(),
        val breadth: Int = 0,
        val has_more: Boolean = false,
        val error: ApiError? = null,
    )

    /**
     * Reason attached to a match. All fields are nullable so partially
     * populated rows still round-trip.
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

    /** Response to feedback on a selection reason. */
    data class SelectionReasonFeedbackResponse(
        val ok: Boolean = false,
        val created: Boolean? = null,
        val direction: String? = null,
        val claim_key: String? = null,
        val demotion_count: Int? = null,
        val error: String? = null,
    )

    /*
     * Plain data holders for invitation responses, with no logic of their own. Every property has a
     * default, so each class can be built with no arguments. The snake_case names look like they
     * mirror the payload's keys. The two response classes share one shape: an ok flag, an optional
     * payload and an optional ApiError.
     */
    /**
     * The object is only a namespace for the nested classes and keeps no state.
     */
    /**
     * With no arguments, kind is "generic", owned_by_viewer is false and every nullable field is
     * null.
     */
    data class SharedInvitationOpenData(
        val kind: String = "generic",
        val invitation_id: String = "",
        val owned_by_viewer: Boolean = false,
        val invitation: Match? = null,
        val recipient_first_name: String? = null,
        val sender_display_name: String? = null,
    )

    /**
     * Because ok defaults to true, a response built without it reads as success even when data is
     * null. Callers must still check data and error.
     */
    data class SharedInvitationOpenResponse(
        val ok: Boolean = true,
        val data: SharedInvitationOpenData? = null,
        val error: ApiError? = null,
    )

    /**
     * List fields default to empty, but the nullable ones can also be null, which a caller can
     * tell apart from empty. The counts are plain values and nothing here computes them. Their
     * defaults are consistent: interest_target 2 minus interest_count 0 gives
     * interest_slots_remaining 2.
     */
    data class StateResponse(
        val ok: Boolean = true,
        val my_invitations: List<Invitation> = emptyList(),
        // Co-host invites where the viewer is a decider (owner or invited partner).
        val cohost_invites: List<CoHostInvite> = emptyList(),
        val invited: List<MemberInvite> = emptyList(),
        val matches: List<Match> = emptyList(),
        val my_interests: List<MyInterest>? = null,
        val suggestions: List<Suggestion>? = null,
        val attendance_due: List<AttendanceDue>? = null,
        val viewer_reliability: Reliability? = null,
        val rank_run_id: String? = null,
        val ranking_mode: String? = null,
        val generating: Boolean = false,
        // True while the ranking of the matches is still pending.
        val ranking_pending: Boolean = false,
        val matches_empty_reason: String? = null,
        val required_count: Int = 3,
        val interest_target: Int = 2,
        val has_three_published: Boolean = false,
        val published_count: Int = 0,
        val interest_count: Int = 0,
        val interest_slots_remaining: Int = 2,
        val calparse_email: String? = null,
        val debug_models: DebugModelsConfig? = null,
        val match_variants: Map<String, MatchVariant>? = null,
        // The user's discoverable_by_contacts toggle.
        val discoverable_by_contacts: Boolean? = null,
        // Non-null timestamp means the user dismissed the contact-sync offer.
        val contact_sync_offer_dismissed_at: String? = null,
        // Non-null when the viewer lacks the signal to unlock an invitation.
        val signal_gap: SignalGap? = null,
        // Per-viewer meet-format prefs.
        val meet_prefs: MeetPrefs? = null,
        // Visibility-unlock state; null when the server didn't compute it.
        val match_unlock: MatchUnlock? = null,
        val visible_match_target: Int? = null,
        // Which of this member's subscriptions publish a local occurrence.
        val member_availability: MemberAvailability? = null,
        val error: ApiError? = null,
    )

    /**
     * Every parameter has a default, so Kotlin emits a no-arg constructor; when decoding, fields
     * absent from the JSON keep these defaults.
     */
    data class Suggestion(
        val id: String = "",
        val title: String = "",
        val description: String? = null,
        val taxonomy_slug: String? = null,
        val created_at: String? = null,
        val profile_basis: List<String> = emptyList(),
        val profile_reason: String? = null,
        val image_url: String? = null,
        val image_card_url: String? = null,
        val image_lqip: String? = null
    )

    data class TimeRange(
        val start: String = "",
        val end: String = ""
    )

    /**
     * Default dow is 1. The optional date is null unless the JSON supplies it.
     */
    data class TimeWindow(
        val dow: Int = 1,
        val start: String = "",
        val end: String = "",
        val timezone: String = "Europe/Warsaw",
        val date: String? = null
    )
}
