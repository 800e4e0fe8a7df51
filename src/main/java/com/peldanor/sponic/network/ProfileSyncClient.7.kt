/*
 * Models the profile record the server returns, as a value type nested in the sync client. Every
 * property defaults to null, so a ServerProfile can be built from a response that carries any
 * subset of fields. A null value alone cannot tell an omitted key from one the server sent as
 * null, and present_fields records which keys actually arrived. Because present_fields is a
 * constructor property of a data class, it takes part in equals, hashCode and copy. Two profiles
 * with identical values but different present_fields sets compare unequal, and copy keeps the set
 * unless a new one is passed.
 */
package com.peldanor.sponic.network

/**
 * ServerProfile is nested without the inner modifier, so it is constructed and used without any
 * ProfileSyncClient instance. The elements of language_preferences and the values of
 * activity_style are typed as Any, so code reading them must check or cast each value itself
 * before use.
 */
class ProfileSyncClient {
    /**
     * Profile as held by the server. All fields except [present_fields]
     * are nullable.
     */
    data class ServerProfile(
        val id: String? = null,
        val display_name: String? = null,
        val first_name: String? = null,
        val last_name: String? = null,
        val email: String? = null,
        val phone: String? = null,
        val phone2: String? = null,
        val whatsapp: String? = null,
        val gender: String? = null,
        val bio: String? = null,
        val personal_url: String? = null,
        val company: String? = null,
        val publish_public_invites: Boolean? = null,
        val job_title: String? = null,
        val nationality: String? = null,
        val location_base: String? = null,
        val birthday: String? = null,
        val location_lat: Double? = null,
        val location_lng: Double? = null,
        val location_label: String? = null,
        val location_captured_at: String? = null,
        val location_granted: Boolean? = null,
        val instagram: String? = null,
        val telegram: String? = null,
        val facebook: String? = null,
        val linkedin: String? = null,
        val tiktok: String? = null,
        val language_preferences: List<Any>? = null,
        val language_level: String? = null,
        val dietary_preferences: List<String>? = null,
        val dietary_other: String? = null,
        val allergies: List<String>? = null,
        val allergies_other: String? = null,
        val musical_preferences: String? = null,
        val fitness_goals: String? = null,
        val fitness_preferences: String? = null,
        val fitness_notes: String? = null,
        val interest_areas: List<String>? = null,
        val community_goals: String? = null,
        val current_focus: String? = null,
        val signup_intents: List<String>? = null,
        val gathered_information: String? = null,
        val reviewable_information: String? = null,
        val avatar_url: String? = null,
        val interview_language: String? = null,
        val app_language: String? = null,
        val app_language_set_at: String? = null,
        val include_self_in_thumbnails: Boolean? = null,
        val debug_mode: Boolean? = null,
        val photos: List<ProfilePictureClient.Photo>? = null,
        val saved_interests: List<SavedInterest>? = null,
        val interview_interests: List<SavedInterest>? = null,
        val interview_not_for_me: List<SavedInterest>? = null,
        val wishes: List<MemberWish>? = null,
        val discoverable_by_contacts: Boolean? = null,
        val profile_visibility: Map<String, Boolean>? = null,
        val profile_visibility_supported: Boolean? = null,
        val show_district_to_members: Boolean? = null,
        val show_interests_to_members: Boolean? = null,
        val invite_appearance_description: String? = null,
        val invite_appearance_status: String? = null,
        val invite_appearance_updated_at: String? = null,
        val social_energy: String? = null,
        val life_stage: String? = null,
        val activity_style: Map<String, Any>? = null,
        /** Names of the fields the server response contained; kept out of serialization. */
        @Transient
        val present_fields: Set<String> = emptySet(),
    )
}
