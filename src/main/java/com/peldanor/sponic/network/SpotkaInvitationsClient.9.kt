/*
 * Groups data holders for invitation peeks and invite lists inside one object; every property has
 * a default, so each class can be built with no arguments.
 */
package com.peldanor.sponic.network

import com.peldanor.sponic.model.ExpectedCost

// Nested data holders for external invitation peeks and invite lists.
object SpotkaInvitationsClient {
    // ── Response models ──────────────────────────────────────────────────────────

    data class ExternalInvitesData(
        val invitation_id: String = "",
        val invites: List<ExternalInvite> = emptyList(),
    )

    /**
     * The defaults describe success with neither payload nor error; nothing here ties ok to which
     * of data or error is set, so callers null-check each.
     */
    data class ExternalInvitePeekResponse(
        val ok: Boolean = true,
        val data: ExternalInvitePeekData? = null,
        val error: ApiError? = null,
    )

/**
 * Only id, title and status are non-null, falling back to empty strings; every other field, lists
 * included, stays null when not supplied rather than empty.
 */
data class ExternalInvitePeekInvitation(
        val id: String = "",
        val title: String = "",
        val status: String = "",
        val description: String? = null,
        val host_blurb: String? = null,
        val hero_image_url: String? = null,
        val host_display_name: String? = null,
        val host_avatar_url: String? = null,
        val activity_title: String? = null,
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
        val capacity: Int? = null,
        val min_capacity: Int? = null,
        val gender_preference: String? = null,
    )

}
