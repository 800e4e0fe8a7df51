/*
 * Groups the types used to describe invitation search results and feedback on selection reasons: a
 * sealed success-or-error wrapper plus plain response data classes. Every response field has a
 * default, so any field can be left out when building one.
 */
package com.peldanor.sponic.network

object SpotkaInvitationsClient {

    /**
     * Because the class is sealed, a when over Result that handles both Ok and Error is
     * exhaustive.
     */
    sealed class Result<out T> {
        data class Ok<T>(val data: T) : Result<T>()
        /**
         * Because T is declared out, extending Result<Nothing> makes an Error a subtype of
         * Result<T> for every T, so one Error value can stand for any call's failure.
         */
        data class Error(
            val statusCode: Int,
            val errorCode: String,
            val message: String? = null,
            /** Per-field error messages, keyed by field name. */
            val fieldErrors: Map<String, String>? = null,
        ) : Result<Nothing>()
    }

    /** Invitation search response. */
    data class SearchResponse(
        val ok: Boolean = false,
        val matches: List<Match> = emptyList(),
        val breadth: Int = 0,
        val has_more: Boolean = false,
        val error: ApiError? = null,
    )

    /**
     * Reason attached to a match. All fields are nullable so partially
     * populated rows still round-trip.
     */
    data class SelectionReason(
        val factor: String? = null,
        val factor_label: String? = null,
        val subtype: String? = null,
        val subtype_label: String? = null,
        val text: String? = null,
        val profile_claim_key: String? = null,
        val profile_claim_text: String? = null,
        val profile_claim_source: String? = null,
        val candidate_property: String? = null,
        val is_exploration: Boolean? = null,
        val demotion_count: Int? = null,
    )

    /** Response to feedback on a selection reason. */
    data class SelectionReasonFeedbackResponse(
        val ok: Boolean = false,
        val created: Boolean? = null,
        val direction: String? = null,
        val claim_key: String? = null,
        val demotion_count: Int? = null,
        val error: String? = null,
    )

}
