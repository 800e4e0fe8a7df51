/*
 * Builds one action request per invitation, matching, availability or feedback operation, and
 * sends each as a map keyed by an "action" string together with the caller's auth token. Calls
 * that read back a specific payload go through post with a response class; edits that only report
 * success or failure go through mutate and yield a MutationResponse. Invitation edits carry the
 * caller's last known version as expected_version, so the caller must hold a current version
 * before calling them. The class keeps no state of its own, so calls share nothing and may run in
 * any order.
 */
package com.peldanor.sponic.network

class SpotkaInvitationsClient {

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
}
