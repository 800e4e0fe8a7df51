/*
 * Plain data shapes for an event's question-and-answer feature: a list payload carrying quota
 * counters and questions, a single-question status payload, and response wrappers pairing an ok
 * flag with data or an ApiError. Every field has a default, so each class can be built with no
 * arguments.
 */
package com.peldanor.sponic.network

// Data classes for event question and answer lists, question status and questions, and their responses.
class SpotkaInvitationsClient {

    /**
     * Every field defaults to null, so absent counters stay null rather than zero.
     */
    data class EventQaListData(
        val invitation_id: String? = null,
        val questions: List<EventQuestion>? = null,
        val remaining_questions: Int? = null,
        val max_questions_per_event: Int? = null,
        val used_questions: Int? = null,
        val is_host: Boolean? = null,
    )

    /**
     * ok defaults to true, so a response built without ok reads as successful.
     */
    data class EventQaListResponse(
        val ok: Boolean = true,
        val data: EventQaListData? = null,
        val error: ApiError? = null,
    )

    data class EventQaStatusData(
        val question_id: String? = null,
        val status: String? = null,
        val remaining_questions: Int? = null,
        val max_questions_per_event: Int? = null,
    )

    data class EventQaStatusResponse(
        val ok: Boolean = true,
        val data: EventQaStatusData? = null,
        val error: ApiError? = null,
    )

    /**
     * id and question default to empty strings rather than null; the other fields stay null when
     * absent.
     */
    data class EventQuestion(
        val id: String = "",
        val question: String = "",
        val answer: String? = null,
        val answer_status: String? = null,
        val asker_display_name: String? = null,
        val asker_avatar_url: String? = null,
        val created_at: String? = null,
        val answered_at: String? = null,
        val status: String? = null,
        val moderation_reason: String? = null,
        val appeal_url: String? = null,
    )

}
