/*
 * Defines the data shapes for invitation matches and their candidate venues, with no behaviour of
 * their own. A Match carries its host, timing, cost, capacity, attendees and the viewer's own
 * state, and holds a list of LocationCandidate entries among several nested lists. Almost every
 * field is nullable or defaulted, so a Match can be built from sparse input, and callers must
 * handle absent values.
 */
package com.peldanor.sponic.network

import com.peldanor.sponic.model.ExpectedCost

/**
 * Holds no state or methods; it only scopes the two data classes, which are referenced as
 * SpotkaInvitationsClient.Match and SpotkaInvitationsClient.LocationCandidate.
 */
class SpotkaInvitationsClient {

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

}
