/*
 * Defines the string keys under which the app keeps its auth session and profile fields on the
 * device, plus two lists that group them. Readers and writers must use the same constant for a
 * value to round-trip, and changing a key's string leaves values saved under the old string
 * unreachable. AUTH_KEYS holds the eleven session constants and PROFILE_KEYS the thirty-nine
 * profile constants, each exactly once.
 */
package com.peldanor.sponic.model

/**
 * Keys the app keeps on device: the auth session and the profile fields.
 */
object ProfileKeys {
    // --- Auth session ---
    const val USER_NAME = "user_name"
    const val USER_EMAIL = "user_email"
    const val USER_PHOTO = "user_photo"
    /**
     * Google and Supabase tokens use separate keys, so a value from one never overwrites the
     * other.
     */
    const val GOOGLE_ID_TOKEN = "google_id_token"
    const val GOOGLE_REFRESH_TOKEN = "google_refresh_token"

    // --- Supabase Auth session ---
    const val SUPABASE_ACCESS_TOKEN = "supabase_access_token"
    const val SUPABASE_REFRESH_TOKEN = "supabase_refresh_token"
    /**
     * The expiry unit is given only by the name, so code that writes this value and code that
     * reads it must agree on it.
     */
    const val SUPABASE_EXPIRES_AT_MILLIS = "supabase_expires_at_millis"
    const val SUPABASE_USER_SUBJECT = "supabase_user_subject"
    /**
     * Stored beside the tokens and listed in AUTH_KEYS, so code that walks AUTH_KEYS treats it as
     * session data.
     */
    const val AUTH_BACKEND = "auth_backend"
    /**
     * Last session constant; any new session key must also be added to AUTH_KEYS, which no code
     * here keeps in step automatically.
     */
    const val IS_STAFF = "is_staff"

    // --- Profile fields ---
    const val PROFILE_BIO = "profile_bio"
    /**
     * Every profile key string begins with "profile_", which keeps it distinct from every session
     * key string.
     */
    const val PROFILE_PERSONAL_URL = "profile_personal_url"

    const val PROFILE_GENDER = "profile_gender"
    /**
     * Has its own key beside PROFILE_GENDER, so each can be stored or cleared without touching the
     * other.
     */
    const val PROFILE_GENDER_READ_FOR = "profile_gender_read_for"
    const val PROFILE_NATIONALITY = "profile_nationality"
    const val PROFILE_LOCATION_BASE = "profile_location_base"
    const val PROFILE_BIRTHDAY = "profile_birthday"

    const val PROFILE_LANGUAGE_PREFERENCES = "profile_language_preferences"
    const val PROFILE_LANGUAGE_LEVEL = "profile_language_level"

    const val PROFILE_DIETARY_PREFS = "profile_dietary_prefs"
    /**
     * Each _OTHER key holds a value apart from its list key, e.g. this one beside
     * PROFILE_DIETARY_PREFS.
     */
    const val PROFILE_DIETARY_OTHER = "profile_dietary_other"
    const val PROFILE_ALLERGIES = "profile_allergies"
    const val PROFILE_ALLERGIES_OTHER = "profile_allergies_other"

    const val PROFILE_INTEREST_AREAS = "profile_interest_areas"
    const val PROFILE_SOCIAL_ENERGY = "profile_social_energy"
    const val PROFILE_LIFE_STAGE = "profile_life_stage"
    const val PROFILE_ACTIVITY_STYLE = "profile_activity_style"
    const val PROFILE_GATHERED_INFORMATION = "profile_gathered_information"
    const val PROFILE_REVIEWABLE_INFORMATION = "profile_reviewable_information"
    const val PROFILE_COMMUNITY_GOALS = "profile_community_goals"
    const val PROFILE_CURRENT_FOCUS = "profile_current_focus"

    const val PROFILE_FIRST_NAME = "profile_first_name"
    const val PROFILE_LAST_NAME = "profile_last_name"
    const val PROFILE_DISPLAY_NAME = "profile_display_name"
    const val PROFILE_PHONE = "profile_phone"
    /**
     * A second number gets its own key rather than sharing PROFILE_PHONE.
     */
    const val PROFILE_PHONE2 = "profile_phone2"
    const val PROFILE_WHATSAPP = "profile_whatsapp"
    const val PROFILE_COMPANY = "profile_company"
    const val PROFILE_JOB_TITLE = "profile_job_title"
    const val PROFILE_MUSICAL_PREFERENCES = "profile_musical_preferences"
    const val PROFILE_FITNESS_GOALS = "profile_fitness_goals"
    const val PROFILE_FITNESS_PREFERENCES = "profile_fitness_preferences"
    const val PROFILE_FITNESS_NOTES = "profile_fitness_notes"
    const val PROFILE_PUBLISH_PUBLIC_INVITES = "profile_publish_public_invites"
    const val PROFILE_TELEGRAM = "profile_telegram"

    // Social handles.
    const val PROFILE_INSTAGRAM = "profile_instagram"
    const val PROFILE_FACEBOOK = "profile_facebook"
    const val PROFILE_LINKEDIN = "profile_linkedin"
    /**
     * PROFILE_KEYS follows its own grouping, not this declaration order, and lists every profile
     * constant once, so a new profile key must be added in both places.
     */
    const val PROFILE_TIKTOK = "profile_tiktok"

    /** All auth session keys. */
    val AUTH_KEYS = listOf(
        USER_NAME, USER_EMAIL, USER_PHOTO, GOOGLE_ID_TOKEN, GOOGLE_REFRESH_TOKEN,
        SUPABASE_ACCESS_TOKEN, SUPABASE_REFRESH_TOKEN, SUPABASE_EXPIRES_AT_MILLIS,
        SUPABASE_USER_SUBJECT, AUTH_BACKEND, IS_STAFF,
    )

    /** All profile field keys. */
    val PROFILE_KEYS = listOf(
        PROFILE_FIRST_NAME, PROFILE_LAST_NAME, PROFILE_DISPLAY_NAME, PROFILE_PHONE,
        PROFILE_PHONE2, PROFILE_WHATSAPP, PROFILE_GENDER, PROFILE_GENDER_READ_FOR,
        PROFILE_BIO, PROFILE_PERSONAL_URL, PROFILE_PUBLISH_PUBLIC_INVITES,
        PROFILE_COMPANY, PROFILE_JOB_TITLE, PROFILE_NATIONALITY,
        PROFILE_LOCATION_BASE, PROFILE_BIRTHDAY,
        PROFILE_INSTAGRAM, PROFILE_TELEGRAM, PROFILE_FACEBOOK, PROFILE_LINKEDIN, PROFILE_TIKTOK,
        PROFILE_LANGUAGE_PREFERENCES, PROFILE_LANGUAGE_LEVEL,
        PROFILE_DIETARY_PREFS, PROFILE_DIETARY_OTHER, PROFILE_ALLERGIES, PROFILE_ALLERGIES_OTHER,
        PROFILE_MUSICAL_PREFERENCES,
        PROFILE_FITNESS_GOALS, PROFILE_FITNESS_PREFERENCES, PROFILE_FITNESS_NOTES,
        PROFILE_INTEREST_AREAS, PROFILE_SOCIAL_ENERGY, PROFILE_LIFE_STAGE,
        PROFILE_ACTIVITY_STYLE, PROFILE_GATHERED_INFORMATION, PROFILE_REVIEWABLE_INFORMATION, PROFILE_COMMUNITY_GOALS,
        PROFILE_CURRENT_FOCUS,
    )
}
