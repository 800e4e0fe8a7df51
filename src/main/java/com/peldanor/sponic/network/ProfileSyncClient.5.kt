/*
 * Holds the data types for profile exchange, plus a sealed result that is either a payload or an
 * error; none of them carries behavior.
 */
package com.peldanor.sponic.network

class ProfileSyncClient {

    /**
     * Covariant T lets Error, a Result<Nothing>, stand in for any Result<T>.
     */
    sealed class Result<out T> {
        data class Ok<T>(val data: T) : Result<T>()
        /**
         * Only message may be null.
         */
        data class Error(val statusCode: Int, val errorCode: String, val message: String?) : Result<Nothing>()
    }

    data class PageLink(val label: String, val url: String)

    data class PageGatherRequest(
        val links: List<PageLink>,
        val existing: GatherExisting,
    )

    /**
     * All fields default to null, so any subset may be set.
     */
    data class ProfileOverview(
        val strength: OverviewStrength? = null,
        val next_up: List<OverviewNextUp>? = null,
        val counts: Map<String, List<Int>>? = null,
        val attributes: List<OverviewAttribute>? = null,
    )

    data class OverviewStrength(
        val painted_pct: Int? = null,
        val interview_pct: Int? = null,
    )

    data class OverviewQuickPick(
        val allow_empty: Boolean? = null,
        val min_items: Int? = null,
        val max_items: Int? = null,
        val exclusive_values: List<String>? = null,
        val presentation: String? = null,
        val options: List<OverviewQuickOption>? = null,
        val prompt_copy_key: String? = null,
        val visible_count: Int? = null,
    )

    /**
     * Defaults make a bare instance mean no profile: has_profile false, profile null.
     */
    data class ProfileGetResponse(
        val has_profile: Boolean = false,
        val profile: ServerProfile? = null,
        val overview: ProfileOverview? = null,
        val personalized_only: Boolean? = null,
    )

}
