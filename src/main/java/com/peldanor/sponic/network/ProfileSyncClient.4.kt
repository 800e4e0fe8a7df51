/*
 * Holds the data shapes for profile sync: member wishes, overview attributes with their quick
 * options, and the next question to ask. Every field has a default, so each class can be built
 * with no arguments, and absent JSON keys keep those defaults.
 */
package com.peldanor.sponic.network

import com.google.gson.annotations.SerializedName

class ProfileSyncClient {

    /**
     * A wish built without a status is "active"; id and text fall back to empty strings, not null.
     */
    data class MemberWish(
        val id: String = "",
        val text: String = "",
        val taxonomy_slug: String? = null,
        val label: String? = null,
        val copy_key: String? = null,
        val status: String = "active",
        val source: String? = null,
    )

    /**
     * week keeps raw JSON values, and weekParts turns them into string lists, e.g. {"mon": ["am",
     * 3]} becomes {"mon": ["am"]}. The JSON key "public" maps to is_public.
     */
    data class OverviewAttribute(
        val weight: Double? = null,
        val question: String? = null,
        val id: String? = null,
        val surface: String? = null,
        val knownness: String? = null,
        val declined: Boolean? = null,
        val summary: String? = null,
        val summary_parts: List<OverviewQuickOption>? = null,
        val values: List<String>? = null,
        @SerializedName("public") val is_public: Boolean? = null,
        val quick_pick: OverviewQuickPick? = null,
        val week: Map<String, Any>? = null,
    ) {
        // Non-list values become empty lists; non-string entries are dropped.
        fun weekParts(): Map<String, List<String>>? =
            week?.mapValues { (_, v) -> (v as? List<*>)?.mapNotNull { it as? String } ?: emptyList() }

    }

    data class OverviewNextUp(
        val attribute_id: String? = null,
        val surface: String? = null,
        val question: String? = null,
        val question_copy_key: String? = null,
    )

    /**
     * These options are the entries of an attribute's summary_parts list.
     */
    data class OverviewQuickOption(
        val value: String? = null,
        val label: String? = null,
        val copy_key: String? = null,
        val category_group: String? = null,
    )

}
