/*
 * Defines the data shapes for invitations, nested in SpotkaInvitationsClient, which holds no state
 * or methods here. Invitation embeds InvitationConstraints and lists of other nested types. The
 * list response wraps ListPersonalEventInvitesData alongside an ok flag and an optional ApiError.
 * Optional fields default to null, so a value can be built from its required fields alone.
 */
package com.peldanor.sponic.network

import com.peldanor.sponic.model.ExpectedCost

/**
 * Stops the naming lint check from flagging the snake_case property names in the nested classes.
 */
@Suppress("PropertyName")
class SpotkaInvitationsClient {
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
     * Only id, status, version, title, description, cost_model, capacity and host_role lack
     * defaults and must be given. Because this is a data class, equals and copy cover every field,
     * including the venue_hours map and the nested lists.
     */
    data class Invitation(
        val id: String,
        val public_share_url: String? = null,
        val status: String,
        val version: Int,
        val title: String,
        val short_title: String? = null,
        val description: String,
        val theme: String? = null,
        val activity_id: String? = null,
        val activity_title: String? = null,
        val time_windows: List<TimeWindow>? = null,
        val event_starts_at: String? = null,
        val event_ends_at: String? = null,
        val source_city_event_id: String? = null,
        val venue_hours: Map<String, Any>? = null,
        val location_candidates: List<LocationCandidate>? = null,
        val max_travel_minutes: Int? = null,
        val cost_model: String,
        val price_pln: Double? = null,
        val expected_cost: ExpectedCost.Payload? = null,
        val constraints: InvitationConstraints? = null,
        val capacity: Int,
        val min_capacity: Int? = null,
        val languages: List<String>? = null,
        val gender_preference: String? = null,
        val host_role: String,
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
        // Viewer-relative fields; null when not populated in the response.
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
}
