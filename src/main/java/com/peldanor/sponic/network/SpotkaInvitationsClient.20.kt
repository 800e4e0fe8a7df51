/*
 * Holds the data shapes for invitation rows, place suggestions and public invitation lookups, as
 * nested classes of one object. Every field has a default, so any subset of values can be
 * supplied, and both response classes use the same ok, data and error envelope.
 */
package com.peldanor.sponic.network

object SpotkaInvitationsClient {
    /**
     * Only id, mine and optimistic are non-nullable, so code reading the other fields must handle
     * null.
     */
    data class PersonalEventInviteRow(val id: String = "", val invitation_id: String? = null, val recipient_first_name: String? = null, val sender_display_name: String? = null, val status: String? = null, val mine: Boolean = false, val created_at: String? = null, val opened_at: String? = null, val accepted_at: String? = null, val revoked_at: String? = null, val optimistic: Boolean = false)
    data class PlaceSuggestionRow(val venue_id: String? = null, val name: String? = null, val address: String? = null, val district: String? = null, val latitude: Double? = null, val longitude: Double? = null, val kind: String? = null, val reasons: List<String>? = null)
    data class PlaceSuggestionsData(val suggestions: List<PlaceSuggestionRow>? = null, val fallback_query: String? = null)
    /**
     * ok stays true unless it is set explicitly, even when error is filled in.
     */
    data class PlaceSuggestionsResponse(val ok: Boolean = true, val data: PlaceSuggestionsData? = null, val error: ApiError? = null)
    data class PublicInvitationData(val invitation_id: String? = null, val invitation: Match? = null)
    data class PublicInvitationResponse(val ok: Boolean = true, val data: PublicInvitationData? = null, val error: ApiError? = null)
}
