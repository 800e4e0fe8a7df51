/*
 * Holds plain data types for venue hours and for the results of interest, meeting-preference, wish
 * and feedback calls; every field has a default, so each can be built with no arguments.
 */
package com.peldanor.sponic.network

object SpotkaIdeasClient {

    /**
     * The open and close times stay as unparsed strings and are null when not given.
     */
    data class VenueHoursBlock(
        val dows: List<Int> = emptyList(),
        val open: String? = null,
        val close: String? = null
    )

    data class VenueHours(
        val weekly: List<VenueHoursBlock> = emptyList(),
        val always_available: Boolean = false
    )

    data class SetInterestsResponse(
        val ok: Boolean = false,
        val written: Int = 0,
        val interest_state: String? = null,
        val signal_gap: SignalGap? = null,
        val pending: Boolean = false,
        val error: String? = null
    )

    data class SetMeetPrefsResponse(
        val ok: Boolean = false,
        val written: Int = 0,
        val meet_state: String? = null,
        val meet_prefs: MeetPrefs? = null,
        val error: String? = null
    )

    data class WishesResponse(
        val ok: Boolean = false,
        val wishes: List<ProfileSyncClient.MemberWish>? = null,
        val wish_id: String? = null,
        val pending: Boolean = false,
        val error: String? = null
    )

    /**
     * Here created and demotion_count are nullable, so a missing value stays distinct from false
     * or zero.
     */
    data class SelectionReasonFeedbackResponse(
        val ok: Boolean = false,
        val created: Boolean? = null,
        val direction: String? = null,
        val claim_key: String? = null,
        val demotion_count: Int? = null,
        val error: String? = null
    )
}
