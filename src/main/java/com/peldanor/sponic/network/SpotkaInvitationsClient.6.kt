/*
 * Holds the data shapes for invitation event outlines and for asking and answering event
 * questions. Each response type pairs an ok flag that defaults to true with an optional data
 * payload and an optional ApiError, and the outline data nests a card of display texts.
 */
package com.peldanor.sponic.network

object SpotkaInvitationsClient {

    /**
     * Every field defaults to null, so a card built with no arguments is valid and any text may be
     * absent.
     */
    data class EventOutlineCard(
        val title: String? = null,
        val summary: String? = null,
        val host_name: String? = null,
        val hero_image_url: String? = null,
        val when_text: String? = null,
        val location_text: String? = null,
        val cost_text: String? = null,
        val time_note_text: String? = null,
        val location_note_text: String? = null,
        val cost_note_text: String? = null,
        val capacity_text: String? = null,
        val languages_text: String? = null
    )

    data class EventOutlineData(
        val invitation_id: String? = null,
        val calendar_event_id: String? = null,
        val reason: String? = null,
        val reason_text: String? = null,
        val outline: EventOutlineCard? = null
    )

    /**
     * Since ok defaults to true, a response built without setting it reads as successful even when
     * data is null.
     */
    data class EventOutlineResponse(
        val ok: Boolean = true,
        val data: EventOutlineData? = null,
        val error: ApiError? = null
    )

    data class EventQaAnswerData(
        val question: EventQuestion? = null
    )

    data class EventQaAnswerResponse(
        val ok: Boolean = true,
        val data: EventQaAnswerData? = null,
        val error: ApiError? = null
    )

    /**
     * Both counts are nullable, so a missing remaining_questions stays null rather than zero.
     */
    data class EventQaAskData(
        val question: EventQuestion? = null,
        val remaining_questions: Int? = null,
        val max_questions_per_event: Int? = null
    )

    data class EventQaAskResponse(
        val ok: Boolean = true,
        val data: EventQaAskData? = null,
        val error: ApiError? = null
    )
}
