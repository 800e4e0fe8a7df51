/*
 * Holds the request and response shapes for profile gathering, guessing gender from a name, and
 * link suggestions, as nested data classes with no behavior. A GatherRequest pairs a GatherSocial
 * set of nullable handles with a GatherExisting value.
 */
package com.peldanor.sponic.network

object ProfileSyncClient {
    data class GatherRequest(
        val social: GatherSocial,
        val existing: GatherExisting,
    )

    data class GatherSocial(
        val instagram: String?,
        val linkedin: String?,
        val facebook: String?,
        val telegram: String?,
        val tiktok: String?,
    )

    data class GatherSource(
        val url: String = "",
        val read: Boolean = false,
    )

    /**
     * Every field has a default, so an instance can be built with no arguments. Property names
     * stay snake_case, so serialization that maps by name uses those exact keys.
     */
    data class GatherResponse(
        val fill: GatherFill? = null,
        val gathered_information: String? = null,
        val reviewable_information: String? = null,
        val sources: List<GatherSource> = emptyList(),
        val interest_slugs: List<String>? = null,
        val work_areas: List<String>? = null,
    )

    data class GenderGuessRequest(
        val name: String,
    )

    /**
     * Built with no arguments, this gives suggested false, confidence 0.0 and threshold 0.7.
     */
    data class GenderGuessResponse(
        val suggested: Boolean = false,
        val gender: String? = null,
        val confidence: Double = 0.0,
        val threshold: Double = 0.7,
        val model: String? = null,
        val reason: String? = null,
    )

    data class LinkUrl(
        val url: String,
    )

    data class LinkSuggestions(
        val interests: List<SuggestedInterest>? = null,
        val work_areas: List<String>? = null,
        val job_title: String? = null,
        val location_base: String? = null,
        val bio: String? = null,
        val summary: String? = null,
    )

}
