/*
 * Defines the data shapes for exchanging a member profile with the server: a ServerProfile record,
 * the SavedInterest lines it lists three times, a per-founder AI override block, and a
 * SaveResponse wrapping a save attempt. Every ServerProfile field is nullable with a null default,
 * so a record can be built from any subset of keys, but a field alone cannot tell an absent key
 * from an explicit null. present_fields keeps key names apart from the values and is marked
 * transient, so serializers honoring the JVM transient modifier skip it. SaveResponse defaults
 * saved to false, so an empty response reads as not saved.
 */
package com.peldanor.sponic.network

import android.content.Context

/**
 * Sync of the member profile with the server.
 */
class ProfileSyncClient(private val context: Context) {

    /**
     * Holds class-level constants in one object shared by every ProfileSyncClient instance, so
     * they exist without creating a client and are not duplicated per instance.
     */
    companion object {
        /**
         * A compile-time constant inlined where it is used; being private, it is visible only
         * inside ProfileSyncClient and its nested declarations, so changing its text affects no
         * code outside this class.
         */
        private const val TAG = "ProfileSync"
    }

    /** Per-founder AI model override as returned by the server. */
    data class AiModelOverrideBlock(
        val enabled: Boolean,
        val model: String? = null,
        val temperature: Double? = null,
        val max_tokens: Int? = null, // Maximum generated tokens.
        val reasoning_effort: String? = null,
        val structured_outputs: Boolean? = null,
        val prompt_cache_key: String? = null,
    )

    /** One saved interest line. All fields optional. */
    data class SavedInterest(
        val taxonomy_slug: String? = null,
        val valence: Int? = null,
        val label: String? = null,
        val copy_key: String? = null,
    )

    /**
     * The member profile as stored on the server. All fields optional.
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
        val language_preferences: List<Any?>? = null,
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
        val activity_style: Map<String, Any?>? = null,
        /** The set of profile keys this record actually carried; not serialized. */
        @Transient
        val present_fields: Set<String> = emptySet(),
    )

    /** Result of a profile save attempt. */
    data class SaveResponse(
        val saved: Boolean = false,
        val reason: String? = null,
        val profile: ServerProfile? = null,
    )

}
