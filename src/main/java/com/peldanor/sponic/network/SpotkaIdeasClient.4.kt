/*
 * Holds one idea record, nested under SpotkaIdeasClient. Nearly all fields are nullable with
 * defaults, and matches decides whether a Match refers to this idea through any shared identifier.
 */
package com.peldanor.sponic.network

/**
 * Only namespaces Idea, which is referenced as SpotkaIdeasClient.Idea.
 */
class SpotkaIdeasClient {
    /**
     * Only tags and is_favorite are non-null, defaulting to an empty list and false; axes and
     * selection_reasons default to empty but still accept null. In matches the three tests are
     * ORed, so a differing id does not block a city_event_id match. The id is compared untrimmed,
     * while the other two are trimmed and null counts as empty. So a city_event_id of " 42 "
     * matches "42", but two absent values never match.
     */
    data class Idea(
        val id: String? = null,
        val city_event_id: String? = null,
        val activity_id: String? = null,
        val idea_kind: String? = null,
        val score: Double? = null,
        val axes: Map<String, Any?>? = emptyMap(),
        val reason: String? = null,
        val selection_reasons: List<SelectionReason>? = emptyList(),
        val locale: String? = null,
        val state: String? = null,
        val dismiss_reason: String? = null,
        val feedback_text: String? = null,
        val created_at: String? = null,
        val updated_at: String? = null,
        val listed_at: String? = null,
        val title: String? = null,
        val description_own_words: String? = null,
        val venue_name: String? = null,
        val district: String? = null,
        val starts_at: String? = null,
        val ends_at: String? = null,
        val start_time_known: Boolean? = null,
        val cost_band: String? = null,
        val price_min_pln: Double? = null,
        val price_max_pln: Double? = null,
        val ticket_url: String? = null,
        val public_event_url: String? = null,
        val image_url: String? = null,
        val image_card_url: String? = null,
        val image_thumb_url: String? = null,
        val image_lqip: String? = null,
        val image_width: Int? = null,
        val image_height: Int? = null,
        val tags: List<String> = emptyList(),
        val taxonomy_slug: String? = null,
        val others_interested_count: Int? = null,
        val like_count: Int? = null,
        val venue_hours: VenueHours? = null,
        val is_favorite: Boolean = false,
        val on_calendar: Boolean? = null,
        val suggested_for_date: String? = null,
        val guide_url: String? = null,
        val language: String? = null,
        val event_group: EventGroup? = null,
    ) {
        /**
         * Returns true if this idea corresponds to the given [match]: by a non-blank id first,
         * then by the trimmed city_event_id, then by the trimmed activity_id.
         */
        fun matches(match: Match): Boolean =
            (id?.isNotBlank() == true && id == match.id) ||
            ((city_event_id?.trim() ?: "").isNotEmpty() && (city_event_id?.trim() ?: "") == (match.city_event_id?.trim() ?: "")) ||
            ((activity_id?.trim() ?: "").isNotEmpty() && (activity_id?.trim() ?: "") == (match.activity_id?.trim() ?: ""))
    }
}
