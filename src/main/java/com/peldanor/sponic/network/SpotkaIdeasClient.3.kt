/*
 * Defines the data shapes the ideas client uses for ideas and for the replies to favorite,
 * hide-reason and deep-link status requests. Idea carries an idea's raw fields and derives
 * identity and display checks from them, handing the identity rules to companion helpers.
 * withFavorite gives an updated copy for a local favorite toggle, and the small response holders
 * only carry values.
 */
package com.peldanor.sponic.network

// This file shows part 3 of 7 of the SpotkaIdeasClient class: the response holders for deep-link status,
// event groups, favorites and hide reasons, and the Idea holder with its derived source and place checks.
// Members used here that are declared in other parts:
// companion object Companion: companionSourceKey(city_event_id: String?, activity_id: String?, id: String?): String
// companion object Companion: mutationIdentityFields(city_event_id: String?, activity_id: String?)
// class SelectionReason
// class VenueHours
class SpotkaIdeasClient {

    /**
     * Every field has a default, so an Idea can be built from any subset of values; only tags and
     * is_favorite are non-null.
     */
    data class Idea(
        val id: String? = null,
        val city_event_id: String? = null,
        val activity_id: String? = null,
        val idea_kind: String? = null,
        val score: Double? = null,
        val axes: Map<String, Any?>? = null,
        val reason: String? = null,
        val selection_reasons: List<SelectionReason>? = null,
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
        // Trimmed city event id, falling back to the trimmed activity id when empty.
        val sourceId: String
            get() = city_event_id?.trim().orEmpty()
                .ifEmpty { activity_id?.trim().orEmpty() }
        // Recomputed on each access from the city event id, activity id and id, so it always
        // follows the current copy's fields.
        val sourceKey: String
            get() = Companion.companionSourceKey(city_event_id, activity_id, id)
        // True whenever the companion helper returns a non-null result for the two source ids; id
        // plays no part.
        val hasMutationIdentity: Boolean
            get() = Companion.mutationIdentityFields(city_event_id, activity_id) != null
        // An activity kind, or an activity id without a city event id.
        val isActivitySource: Boolean
            get() = idea_kind?.trim().equals("activity", ignoreCase = true) ||
                (!activity_id.isNullOrBlank() && city_event_id.isNullOrBlank())
        // Blank counts as missing, so venue_name "  " with a null district gives false.
        val hasDisplayedPlace: Boolean
            get() = !venue_name.isNullOrBlank() || !district.isNullOrBlank()
        // Depends only on hasMutationIdentity; state, kind and dates are not checked.
        val canConvertToInvitation: Boolean
            get() = hasMutationIdentity

        fun withFavorite(favorite: Boolean): Idea {
            // Returning early when the flag already matches keeps repeated calls with the same
            // value from moving like_count.
            if (is_favorite == favorite) return this
            // A null count stays null; otherwise it moves by one and is floored at zero, so 4
            // becomes 5 on favoriting, and 0 stays 0 on unfavoriting.
            val nextCount = like_count?.let { count ->
                (count + if (favorite) 1 else -1).coerceAtLeast(0)
            }
            // Returns a new Idea and leaves the receiver unchanged.
            return copy(is_favorite = favorite, like_count = nextCount)
        }
    }

    /**
     * Optional grouping label attached to an Idea through event_group.
     */
    data class EventGroup(
        val title: String? = null,
        val description: String? = null,
    )

    /**
     * ok and is_favorite default to false, so a reply that sets neither reads as failed and not
     * favorited.
     */
    data class FavoriteResponse(
        val ok: Boolean = false,
        val is_favorite: Boolean = false,
        val favorited_invitation_ids: List<String>? = null,
        val error: String? = null,
    )

    /**
     * Reply to a hide-reason request, with the stored reason and an optional route.
     */
    data class HideReasonResponse(
        val ok: Boolean = false,
        val hide_reason: String? = null,
        val route: String? = null,
    )

    /**
     * Reply to a deep-link status check; status and invitation_id stay null unless set.
     */
    data class DeepLinkStatusResponse(
        val ok: Boolean = false,
        val status: String? = null,
        val invitation_id: String? = null,
        val error: String? = null,
    )

}
