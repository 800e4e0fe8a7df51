/*
 * Defines the Invitation record as a flat, immutable data class whose properties callers read
 * directly; it has no logic beyond the equals, hashCode, copy, componentN and toString that Kotlin
 * generates. In a Kotlin constructor call, every non-null property must be supplied, including
 * version and capacity as well as the strings. Properties with defaults may be left out: lists
 * fall back to emptyList(), the viewer host and owner flags to false, and the counts to null.
 * Their types are still nullable, so an explicit null stays possible and readers must handle both
 * empty and null.
 */
package com.peldanor.sponic.network

import com.peldanor.sponic.model.ExpectedCost

/**
 * The object holds no state and only scopes the nested type, which callers name as
 * SpotkaInvitationsClient.Invitation.
 */
object SpotkaInvitationsClient {

    // Only id, status, title, description, cost_model and host_role are required; every other field may be null.
    data class Invitation(
        val id: String,
        val public_share_url: String?,
        val status: String,
        val version: Int,
        val title: String,
        val short_title: String?,
        val description: String,
        val theme: String?,
        val activity_id: String?,
        val activity_title: String?,
        val time_windows: List<TimeWindow>? = emptyList(),
        val event_starts_at: String?,
        val event_ends_at: String?,
        val source_city_event_id: String?,
        val venue_hours: Map<String, Any?>?,
        val location_candidates: List<LocationCandidate>? = emptyList(),
        val max_travel_minutes: Int?,
        val cost_model: String,
        val price_pln: Double?,
        val expected_cost: ExpectedCost.Payload?,
        val constraints: InvitationConstraints?,
        val capacity: Int,
        val min_capacity: Int?,
        val languages: List<String>? = emptyList(),
        val gender_preference: String?,
        val host_role: String,
        val appeal_breadth: String?,
        val host_hook: String?,
        val host_display_name: String?,
        val host_avatar_url: String?,
        val hero_image_url: String?,
        val hero_image_card_url: String?,
        val hero_image_thumb_url: String?,
        val hero_image_lqip: String?,
        val hero_image_status: String?,
        val hero_image_prompt: String?,
        val host_blurb: String?,
        val cohosts: List<CoHost>? = emptyList(),
        val viewer_is_host: Boolean? = false,
        val viewer_is_owner: Boolean? = false,
        val viewer_cohost_user_id: String?,
        val visibility: String?,
        val host_reliability: Reliability?,
        val interested_count: Int? = null,
        val interested_preview: List<PersonChip>? = emptyList(),
        val guest_states: List<GuestState>? = emptyList(),
        val confirmed_attendees: List<PersonChip>? = emptyList(),
        val confirmed_attendee_count: Int? = null,
        val active_guest_count: Int? = null,
        val guest_seats_remaining: Int? = null,
        val has_upcoming_encounter: Boolean? = null,
        val latest_guest_activity_at: String? = null,
        val published_at: String?,
        val created_at: String?,
        val updated_at: String?,
    )

}
