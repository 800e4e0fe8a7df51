/*
 * Defines nested data types for invitation matches and holds no state of its own. Match carries
 * one invitation's host, schedule, location, cost, capacity, attendee and viewer-interest details;
 * only the id, title, description, cost model and capacity are required, and the later fields have
 * defaults. MatchModelPair holds two optional strings and reduces them to a single key.
 */
package com.peldanor.sponic.network

import com.peldanor.sponic.model.ExpectedCost

/**
 * Nested types are reached through this object, for example SpotkaInvitationsClient.Match.
 */
object SpotkaInvitationsClient {

    // ── Models ─────────────────────────────────────────────────────────────────────

    data class Match(
        val invitation_id: String,
        val host_display_name: String?,
        val host_avatar_url: String?,
        val host_user_id: String?,
        val active_guest_count: Int?,
        val guest_seats_remaining: Int?,
        val hero_image_url: String?,
        val hero_image_card_url: String?,
        val hero_image_thumb_url: String?,
        val hero_image_lqip: String?,
        val host_blurb: String?,
        val cohosts: List<CoHost>?,
        val host_one_liner: String?,
        val title: String,
        val description: String,
        val theme: String?,
        val activity_title: String?,

        val time_windows: List<TimeWindow>?,
        val event_starts_at: String?,
        val event_ends_at: String?,
        val source_city_event_id: String?,
        val source_city_event_url: String?,
        val location_candidates: List<LocationCandidate>?,
        val cost_model: String,
        val price_pln: Double?,
        val expected_cost: ExpectedCost.Payload? = null,
        val constraints: InvitationConstraints?,
        val capacity: Int,
        val min_capacity: Int?,
        val languages: List<String>?,
        val gender_preference: String?,
        val appeal_breadth: String?,
        val guest_pitch: String?,
        val reason: String?,
        val selection_reasons: List<SelectionReason>?,
        val concern: String?,
        val adjustment: String?,
        val interested_count: Int?,
        val interested_preview: List<PersonChip>?,
        val confirmed_attendees: List<PersonChip>?,
        val confirmed_attendee_count: Int?,
        val viewer_interest_state: String?,
        val host_reliability: Reliability?,
        val is_favorite: Boolean = false,
        val shared_invitation_kind: String? = null,
        val shared_invitation_ref: String? = null,
        val host_pronoun: String? = null,
        /// Local-only flag; the backing field is transient and not serialized.
        @Transient val local_counts_pending: Boolean = false,
    )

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

}
