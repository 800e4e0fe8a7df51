/*
 * Data holders for invitation results: a reliability tally, and response envelopes that each pair
 * an ok flag with an optional data payload and an optional ApiError.
 */
package com.peldanor.sponic.network

object SpotkaInvitationsClient {

    /**
     * Every count starts at zero and both badge flags at false, so a value built without arguments
     * shows no activity and no badge.
     */
    data class Reliability(
        val committed_events: Int = 0,
        val attended_count: Int = 0,
        val hosted_events: Int = 0,
        val host_cancelled_count: Int = 0,
        val show_guest_badge: Boolean = false,
        val show_host_badge: Boolean = false,
    )

    /**
     * ok defaults to true, so an instance built without it reads as success even when data is null
     * or error is set.
     */
    data class RecordEventFeedbackResponse(
        val ok: Boolean = true,
        val data: EventFeedback? = null,
        val error: ApiError? = null,
    )

    /**
     * recorded and cleared default to zero; people stays null rather than an empty list when
     * absent.
     */
    data class RecordPeerSignalsData(
        val encounter_id: String? = null,
        val recorded: Int = 0,
        val cleared: Int = 0,
        val people: List<EventFeedbackPerson>? = null,
    )

    data class RecordPeerSignalsResponse(
        val ok: Boolean = true,
        val data: RecordPeerSignalsData? = null,
        val error: ApiError? = null,
    )

    data class RecordSelfReportData(
        val encounter_id: String? = null,
        val self_report: String? = null,
    )

    data class RecordSelfReportResponse(
        val ok: Boolean = true,
        val data: RecordSelfReportData? = null,
        val error: ApiError? = null,
    )

    /**
     * taste_applied defaults to false unless explicitly set.
     */
    data class RecordMoreLikeThisData(
        val encounter_id: String? = null,
        val more_like_this: String? = null,
        val taste_applied: Boolean = false,
    )

    data class RecordMoreLikeThisResponse(
        val ok: Boolean = true,
        val data: RecordMoreLikeThisData? = null,
        val error: ApiError? = null,
    )

}
