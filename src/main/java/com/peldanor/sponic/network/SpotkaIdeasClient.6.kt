/*
 * Holds the data classes for server replies to idea search, immediate search runs, match lookup
 * and interest removal, plus a sealed Result that carries either a payload or a failure. Every
 * reply field has a default, so any field can be left out when an instance is built, with ok
 * starting false.
 */
package com.peldanor.sponic.network

// Response and result types used by the search and match calls.
object SpotkaIdeasClient {

    // ── Response DTOs ──────────────────────────────────────────────────────

    data class SearchResponse(
        val ok: Boolean = false,
        val ideas: List<Idea> = emptyList(),
        val breadth: Int = 0,
        val has_more: Boolean = false,
        val error: String? = null,
    )

    /**
     * matches_written is nullable, so a missing count stays distinguishable from a count of zero.
     */
    data class SearchNowResponse(
        val ok: Boolean = false,
        val ran: Boolean = false,
        val reason: String? = null,
        val matches_written: Int? = null,
        val pending: Boolean = false,
        val error: String? = null,
    )

    data class MatchResponse(
        val ok: Boolean = false,
        val match: Match? = null,
        val error: String? = null,
    )

    data class RemoveInterestResponse(
        val ok: Boolean = false,
        val removed: Int = 0,
        val pending: Boolean = false,
        val error: String? = null,
    )

    /**
     * Every field is nullable, so an absent is_exploration or demotion_count stays null instead of
     * becoming false or 0.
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

    // ── Result wrapper ─────────────────────────────────────────────────────
    sealed class Result<out T> {
        data class Ok<T>(val data: T) : Result<T>()

        /**
         * Because Result is covariant and Error extends Result<Nothing>, one Error value fits any
         * Result<T>; statusCode and errorCode are required and message is optional.
         */
        data class Error(
            val statusCode: Int,
            val errorCode: String,
            val message: String? = null,
        ) : Result<Nothing>()
    }
}
