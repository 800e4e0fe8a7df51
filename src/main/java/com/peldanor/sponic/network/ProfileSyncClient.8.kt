/*
 * Groups the data shapes for profile sync and link suggestions as nested classes of one object,
 * with no behaviour of their own. ServerProfile holds a profile whose fields are all nullable
 * except present_fields, while the suggestion classes pair a request carrying a mode and links
 * with a response and per-interest results.
 */
package com.peldanor.sponic.network

object ProfileSyncClient {

    /**
     * Fields use snake_case names, and every field is declared without a default, so each
     * construction must pass all of them explicitly. Absent values are passed as null, and
     * present_fields is non-nullable, so it must always be supplied, even as an empty set.
     */
    data class ServerProfile(
        val id: String?,
        val display_name: String?,
        val first_name: String?,
        val last_name: String?,
        val email: String?,
        val phone: String?,
        val phone2: String?,
        val whatsapp: String?,
        val gender: String?,
        val bio: String?,
        val personal_url: String?,
        val company: String?,
        val publish_public_invites: Boolean?,
        val job_title: String?,
        val nationality: String?,
        val location_base: String?,
        val birthday: String?,
        val location_lat: Double?,
        val location_lng: Double?,
        val location_label: String?,
        val location_captured_at: String?,
        val location_granted: Boolean?,
        val instagram: String?,
        val telegram: String?,
        val facebook: String?,
        val linkedin: String?,
        val tiktok: String?,
        val language_preferences: List<Any>?,
        val language_level: String?,
        val dietary_preferences: List<String>?,
        val dietary_other: String?,
        val allergies: List<String>?,
        val allergies_other: String?,
        val musical_preferences: String?,
        val fitness_goals: String?,
        val fitness_preferences: String?,
        val fitness_notes: String?,
        val interest_areas: List<String>?,
        val community_goals: String?,
        val current_focus: String?,
        val signup_intents: List<String>?,
        val gathered_information: String?,
        val reviewable_information: String?,
        val avatar_url: String?,
        val interview_language: String?,
        val app_language: String?,
        val app_language_set_at: String?,
        val include_self_in_thumbnails: Boolean?,
        val debug_mode: Boolean?,
        val photos: List<ProfilePictureClient.Photo>?,
        val saved_interests: List<SavedInterest>?,
        val interview_interests: List<SavedInterest>?,
        val interview_not_for_me: List<SavedInterest>?,
        val wishes: List<MemberWish>?,
        val discoverable_by_contacts: Boolean?,
        val profile_visibility: Map<String, Boolean>?,
        val profile_visibility_supported: Boolean?,
        val show_district_to_members: Boolean?,
        val show_interests_to_members: Boolean?,
        val invite_appearance_description: String?,
        val invite_appearance_status: String?,
        val invite_appearance_updated_at: String?,
        val social_energy: String?,
        val life_stage: String?,
        val activity_style: Map<String, Any>?,
        /** Excluded from serialization. */
        @Transient val present_fields: Set<String>,
    )

    /**
     * Both fields are required and non-nullable, so a request always carries a mode and a list of
     * links, which may be empty.
     */
    data class SuggestRequest(val mode: String, val links: List<LinkUrl>)

    /**
     * suggestions defaults to null, so building it with no arguments gives a response with no
     * suggestions.
     */
    data class SuggestResponse(val suggestions: LinkSuggestions? = null)

    /**
     * Every field defaults to null, so an instance can be built with no arguments; confidence is a
     * Double with no range enforced here.
     */
    data class SuggestedInterest(
        val slug: String? = null,
        val mode: String? = null,
        val confidence: Double? = null,
    )

}
