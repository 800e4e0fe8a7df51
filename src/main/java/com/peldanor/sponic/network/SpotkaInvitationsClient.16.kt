/*
 * Declares plain data holders for invitation data, nested in one singleton object so they are
 * referenced as SpotkaInvitationsClient.MemberInvite and so on. Every property has a default, so
 * each class can be built with no arguments.
 */
package com.peldanor.sponic.network

import com.peldanor.sponic.model.ExpectedCost

object SpotkaInvitationsClient {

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

}
