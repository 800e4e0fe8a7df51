/*
 * Plain data holders for invitation responses, with no logic of their own. Every property has a
 * default, so each class can be built with no arguments. The snake_case names look like they
 * mirror the payload's keys. The two response classes share one shape: an ok flag, an optional
 * payload and an optional ApiError.
 */
package com.peldanor.sponic.network

/**
 * The object is only a namespace for the nested classes and keeps no state.
 */
object SpotkaInvitationsClient {
    /**
     * With no arguments, kind is "generic", owned_by_viewer is false and every nullable field is
     * null.
     */
    data class SharedInvitationOpenData(
        val kind: String = "generic",
        val invitation_id: String = "",
        val owned_by_viewer: Boolean = false,
        val invitation: Match? = null,
        val recipient_first_name: String? = null,
        val sender_display_name: String? = null,
    )

    /**
     * Because ok defaults to true, a response built without it reads as success even when data is
     * null. Callers must still check data and error.
     */
    data class SharedInvitationOpenResponse(
        val ok: Boolean = true,
        val data: SharedInvitationOpenData? = null,
        val error: ApiError? = null,
    )

    /**
     * List fields default to empty, but the nullable ones can also be null, which a caller can
     * tell apart from empty. The counts are plain values and nothing here computes them. Their
     * defaults are consistent: interest_target 2 minus interest_count 0 gives
     * interest_slots_remaining 2.
     */
    data class StateResponse(
        val ok: Boolean = true,
        val my_invitations: List<Invitation> = emptyList(),
        // Co-host invites where the viewer is a decider (owner or invited partner).
        val cohost_invites: List<CoHostInvite> = emptyList(),
        val invited: List<MemberInvite> = emptyList(),
        val matches: List<Match> = emptyList(),
        val my_interests: List<MyInterest>? = null,
        val suggestions: List<Suggestion>? = null,
        val attendance_due: List<AttendanceDue>? = null,
        val viewer_reliability: Reliability? = null,
        val rank_run_id: String? = null,
        val ranking_mode: String? = null,
        val generating: Boolean = false,
        // True while the ranking of the matches is still pending.
        val ranking_pending: Boolean = false,
        val matches_empty_reason: String? = null,
        val required_count: Int = 3,
        val interest_target: Int = 2,
        val has_three_published: Boolean = false,
        val published_count: Int = 0,
        val interest_count: Int = 0,
        val interest_slots_remaining: Int = 2,
        val calparse_email: String? = null,
        val debug_models: DebugModelsConfig? = null,
        val match_variants: Map<String, MatchVariant>? = null,
        // The user's discoverable_by_contacts toggle.
        val discoverable_by_contacts: Boolean? = null,
        // Non-null timestamp means the user dismissed the contact-sync offer.
        val contact_sync_offer_dismissed_at: String? = null,
        // Non-null when the viewer lacks the signal to unlock an invitation.
        val signal_gap: SignalGap? = null,
        // Per-viewer meet-format prefs.
        val meet_prefs: MeetPrefs? = null,
        // Visibility-unlock state; null when the server didn't compute it.
        val match_unlock: MatchUnlock? = null,
        val visible_match_target: Int? = null,
        // Which of this member's subscriptions publish a local occurrence.
        val member_availability: MemberAvailability? = null,
        val error: ApiError? = null,
    )

}
