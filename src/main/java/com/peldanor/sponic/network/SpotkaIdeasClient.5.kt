/*
 * Data shapes for an idea-listing response and the matches behind it, plus the rules that turn
 * their ids into keys. ListResponse carries the ideas, and also groups of ideas in IdeaVariant
 * entries. Idea.stableKey gives each listed idea a client-side key. The companion helpers build
 * the prefixed source key, which Match.sourceKey reuses, and the single identity field used for a
 * mutation.
 */
package com.peldanor.sponic.network

object SpotkaIdeasClient {

    private const val TAG = "SpotkaIdeas"

    const val VARIANT_ACTIVITIES = "activities"

    const val VARIANT_AB = "ab"

    const val VARIANT_JOKES = "jokes"

    data class Idea(
        val source_key: String? = null,
        val match_id: String? = null,
        val image_version: String? = null,
        val openviz_image_url: String? = null,
        val image_model_raw: Map<String, Any?>? = null,
        val city_event_id: String? = null,
        val activity_id: String? = null,
        val title: String? = null,
        val venue_name: String? = null,
        val ai_socials: String? = null,
        val teaser: String? = null,
        val time_bucket: String? = null,
        val why_for_you: String? = null,
        val state: String? = null,
        val joke_prompt: String? = null,
        val joke_answer: String? = null,
    ) {
        /** Client-side listing key: source_key, else match_id, else a synthesized key */
        fun stableKey(): String? {
            // Ids are trimmed, and a blank id counts as absent, so " " falls through to the next
            // choice.
            source_key?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            match_id?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            // Image fields alone never make a key; without either id and without source_key or
            // match_id the idea has no key.
            if (activity_id.isNullOrBlank() && city_event_id.isNullOrBlank()) return null
            // For example, city_event_id "42", no activity_id, image_version "3" and no URL give
            // "ce:42|act:|img:3|or:". These parts are not trimmed, and the format differs from
            // companionSourceKey's "ce:42".
            return "ce:${city_event_id.orEmpty()}|act:${activity_id.orEmpty()}|img:${image_version.orEmpty()}|or:${openviz_image_url.orEmpty()}"
        }

        companion object {
            /** Key from the first non-blank id, prefixed "ce:", "act:" or "id:"; empty if all are blank */
            fun companionSourceKey(
                cityEventId: String?,
                activityId: String?,
                matchId: String? = null,
            ): String = when {
                // City event id wins over activity id, which wins over match id. For example, (" 7
                // ", "9") gives "ce:7". Blank input gives "" rather than null.
                !cityEventId.isNullOrBlank() -> "ce:${cityEventId.trim()}"
                !activityId.isNullOrBlank() -> "act:${activityId.trim()}"
                !matchId.isNullOrBlank() -> "id:${matchId.trim()}"
                else -> ""
            }

            /** Identity fields for a mutation: city_event_id, else activity_id, else null */
            fun mutationIdentityFields(cityEventId: String?, activityId: String?): Map<String, String>? = when {
                // Only one field is returned even when both ids are present, with city_event_id
                // chosen first.
                !cityEventId.isNullOrBlank() -> mapOf("city_event_id" to cityEventId.trim())
                !activityId.isNullOrBlank() -> mapOf("activity_id" to activityId.trim())
                else -> null
            }
        }
    }

    data class IdeaVariant(
        val tag: String? = null,
        val display_name: String? = null,
        val ideas: List<Idea> = emptyList(),
    )

    /**
     * Every field has a default, so an empty instance reads as ok = false with no ideas.
     */
    data class ListResponse(
        val ok: Boolean = false,
        val ideas: List<Idea> = emptyList(),
        val error: String? = null,
        val interest_state: String? = null,
        val supported_city: Boolean = false,
        val city: String? = null,
        val can_search_now: Boolean = false,
        val last_batch_at: String? = null,
        val reason: String? = null,
        val debug_models: DebugModelsConfig? = null,
        val idea_variants: Map<String, IdeaVariant>? = null,
        val signal_gap: SignalGap? = null,
        val interest_refine: ProfileAcquisitionClient.SurfaceBlock? = null,
        val meet_prefs: MeetPrefs? = null,
    )

    data class Match(
        val id: String? = null,
        val city_event_id: String? = null,
        val activity_id: String? = null,
        val state: String? = null,
        val dismiss_reason: String? = null,
        val feedback_text: String? = null,
        val score: Double? = null,
        val reason: String? = null,
        val locale: String? = null,
        val created_at: String? = null,
        val updated_at: String? = null,
    ) {
        /**
         * This is recomputed on each access. The match's own id is the last fallback, giving
         * "id:…", or "" when all three are blank.
         */
        val sourceKey: String
            get() = Idea.companionSourceKey(city_event_id, activity_id, id)
    }

}
