/*
 * Defines the shape of one interest record as a flat value type in which every property has a
 * default, so it can be built with no arguments or with any subset of fields. Non-null fields fall
 * back to an empty string, a state of "interested", a capacity of 2 and a count of 0, while the
 * others stay null when absent.
 */
package com.peldanor.sponic.network

import com.peldanor.sponic.model.ExpectedCost

/**
 * Holds no state or methods and only namespaces MyInterest, a data class: records with equal
 * fields compare equal, and copy() can change single fields. Its nested types PersonChip,
 * TimeWindow, LocationCandidate and ExpectedCost.Payload set the record's wider shape.
 */
class SpotkaInvitationsClient {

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

}
