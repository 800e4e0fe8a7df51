/*
 * Plain data classes for invitation-related API payloads: contact matches, contact offer
 * dismissals, debug model settings and event feedback. Every field has a default, so each class
 * can be built with no arguments, and list fields start empty. Only DebugModelsConfig holds logic,
 * turning its loosely typed model entries into key strings.
 */
package com.peldanor.sponic.network

/**
 * Client API pour les invitations.
 */
object SpotkaInvitationsClient {

    data class ContactMatch(
        val hash: String = "",
        val member_id: String = "",
        val display_name: String? = null,
        val avatar_url: String? = null
    )

    /**
     * ok defaults to true and error to null, so a bare instance reads as success with no matches.
     */
    data class ContactsMatchResponse(
        val ok: Boolean = true,
        val matches: List<ContactMatch> = emptyList(),
        val error: ApiError? = null
    )

    data class ContactsOfferDismissResponse(
        val ok: Boolean = true,
        val error: ApiError? = null
    )

    data class DebugModelsConfig(
        val enabled: Boolean = false,
        val match_models: List<Any>? = null,
        val idea_models: List<String>? = null
    ) {
        /** Builds "primary::critic" keys; a plain string entry is used as both. */
        fun matchVariantKeys(): List<String> = match_models?.mapNotNull { raw ->
            when (raw) {
                is String -> raw.trim().takeIf { it.isNotBlank() }?.let { "$it::$it" }
                is Map<*, *> -> {
                    // The cast is unchecked, but values are read with as?, so a non-string primary
                    // or critic becomes empty.
                    @Suppress("UNCHECKED_CAST")
                    val map = raw as Map<String, Any?>
                    val primary = (map["primary"] as? String)?.trim().orEmpty()
                    val critic = (map["critic"] as? String)?.trim().orEmpty()
                    // For example, {"primary": " a ", "critic": "b"} gives "a::b", while a missing
                    // or blank critic drops the entry.
                    if (primary.isBlank() || critic.isBlank()) null else "$primary::$critic"
                }
                else -> null
            }
        } ?: emptyList()
    }

    data class EventFeedback(
        val id: String? = null,
        val feedback_id: String? = null,
        val rail_id: String? = null,
        val status: String? = null,
        val source_table: String? = null,
        val source_id: String? = null,
        val body: String? = null,
        val rating: Int? = null,
        val quote_public: Boolean = false,
        val created_at: String? = null
    )

    data class EventFeedbackPerson(
        val user_id: String = "",
        val display_name: String? = null,
        val avatar_url: String? = null,
        val is_host: Boolean = false,
        val meet_again: Boolean = false
    )

}
