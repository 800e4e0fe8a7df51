/*
 * Nested data classes carry invitation, feedback, guest and improvement data. The responses share
 * an ok/data/error shape, and only HeroBrief builds an outgoing payload.
 */
package com.peldanor.sponic.network

// Response and request data holders for invitation, feedback, guest and
// improvement calls.
class SpotkaInvitationsClient {

    data class ImproveData(
        val proposal: ImproveProposal? = null,
    )

    data class HeroBrief(
        val activity: String,
        val headcount: Int,
        val place: String,
        val sceneMood: String,
        val style: String,
        val includeLikeness: Boolean = false,
    ) {
        /**
         * Maps each property to a snake_case key and always adds confirmed=true. For example,
         * headcount 4 with includeLikeness unset yields seven entries, including "headcount" to 4,
         * "include_likeness" to false and "confirmed" to true.
         */
        fun toPayload(): Map<String, Any> = mapOf(
            "activity" to activity,
            "headcount" to headcount,
            "place" to place,
            "scene_mood" to sceneMood,
            "style" to style,
            "include_likeness" to includeLikeness,
            "confirmed" to true,
        )
    }

    data class ExternalInvitesResponse(
        val ok: Boolean = true,
        val data: ExternalInvitesData? = null,
        val error: ApiError? = null,
    )

    /**
     * Unlike the other responses, ok defaults to false here and error is a plain String rather
     * than an ApiError.
     */
    data class FavoriteResponse(
        val ok: Boolean = false,
        val is_favorite: Boolean? = null,
        val error: String? = null,
    )

    data class GuestState(
        val user_id: String = "",
        val display_name: String? = null,
        val avatar_url: String? = null,
        val reliability: Reliability? = null,
        val state: String? = null,
    )

    data class GetEventFeedbackResponse(
        val ok: Boolean = true,
        val data: GetEventFeedbackData? = null,
        val error: ApiError? = null,
    )

    /**
     * Every field defaults to null except viewer_is_host, which defaults to false.
     */
    data class GetEventFeedbackData(
        val feedback: EventFeedback? = null,
        val people: List<EventFeedbackPerson>? = null,
        val self_report: String? = null,
        val viewer_is_host: Boolean = false,
        val more_like_this: String? = null,
    )
}
