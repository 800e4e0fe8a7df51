/*
 * Holds the response shapes for invitation changes and for a user's list of interests, nested
 * inside SpotkaInvitationsClient. MutationResponse carries an ok flag, optional data, a gate and
 * an error, and MutationData in turn can hold a MutationInvitation patch. Nearly every field is
 * nullable with a null default, so an instance can be built with any keys left out.
 */
package com.peldanor.sponic.network

import com.peldanor.sponic.model.ExpectedCost

/**
 * Nothing but nested types is declared here, so the class only groups them under one name.
 */
class SpotkaInvitationsClient {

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

    /**
     * No field has a default, so every argument must be passed. invitation_id, state, title,
     * capacity and interested_count also cannot be null.
     */
    data class MyInterest(
        val invitation_id: String,
        val public_share_url: String?,
        val visibility: String?,
        val state: String,
        val title: String,
        val capacity: Int,
        val min_capacity: Int?,
        val hero_image_url: String?,
        val host_display_name: String?,
        val host_avatar_url: String?,
        val host_reliability: Reliability?,
        val interested_count: Int,
        val has_upcoming_encounter: Boolean?,
        val has_upcoming_plan: Boolean?,
        val calendar_event_id: String?,
        val group_conversation_id: String?,
        val seat_pending_reason: String?,
        val interested_preview: List<PersonChip>?,
        val confirmed_attendees: List<PersonChip>?,
        val confirmed_attendee_count: Int?,
        val host_user_id: String?,
        val description: String?,
        val theme: String?,
        val activity_title: String?,
        val guest_pitch: String?,
        val host_blurb: String?,
        val time_windows: List<TimeWindow>?,
        val event_starts_at: String?,
        val event_ends_at: String?,
        val source_city_event_id: String?,
        val source_city_event_url: String?,
        val location_candidates: List<LocationCandidate>?,
        val cost_model: String?,
        val price_pln: Double?,
        val expected_cost: ExpectedCost.Payload?,
        val constraints: InvitationConstraints?,
        val languages: List<String>?,
        val gender_preference: String?,
    )
}
