/*
 * Declares plain data holders for invitation payloads: a person chip, a user's interest in an
 * invitation, and a personal event invite with its response wrapper. Every property has a default,
 * so any of these can be built from any subset of fields. MyInterest nests PersonChip lists for
 * the interested preview and confirmed attendees. PersonalEventInviteResponse carries
 * PersonalEventInviteData beside an ApiError.
 */
package com.peldanor.sponic.network

import com.peldanor.sponic.model.ExpectedCost

object SpotkaInvitationsClient {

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

    /**
     * capacity defaults to 1 and interested_count to 0, so those two always hold a number;
     * min_capacity and confirmed_attendee_count are nullable, so absent stays distinct from zero
     * only for them.
     */
    data class MyInterest(
        val invitation_id: String? = null,
        val public_share_url: String? = null,
        val visibility: String? = null,
        val state: String? = null,
        val title: String? = null,
        val capacity: Int = 1,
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

}
