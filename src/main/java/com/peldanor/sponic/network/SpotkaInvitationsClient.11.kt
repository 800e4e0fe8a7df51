/*
 * Declares plain data types for invitations: a host's improvement proposal, the reply to it, and
 * the full Invitation record. No methods or shared state exist here, so there is no required call
 * order; each type only carries values. Almost every property is nullable or has a default, so an
 * Invitation can be built from just its id. In that case it comes out as status "draft", version
 * 1, capacity 2, cost_model "free" and host_role "peer".
 */
package com.peldanor.sponic.network

import com.peldanor.sponic.model.ExpectedCost

/**
 * Acts only as a namespace for the nested types; it holds no fields and does nothing at runtime.
 */
object SpotkaInvitationsClient {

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

}
