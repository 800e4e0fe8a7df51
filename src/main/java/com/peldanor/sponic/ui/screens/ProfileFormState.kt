/*
 * Holds every value of a profile edit form in one immutable data class, so each change is made as
 * a new copy and two states compare field by field.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.model.LanguagePreferenceEntry

/**
 * Every field has a default, so the bare constructor gives an empty form: text fields are empty,
 * lists and maps are empty, publishPublicInvites is false, and discoverableByContacts and
 * showDistrictToMembers are true. showInterestsToMembers is nullable, so null stays distinct from
 * an explicit true or false. profileVisibility starts empty with profileVisibilitySupported false.
 * activityStyle holds values of any type, including null.
 */
internal data class ProfileFormState(
    val firstName: String = "", val lastName: String = "", val displayName: String = "",
    val email: String = "", val phone: String = "", val phone2: String = "",
    val whatsapp: String = "", val gender: String = "",
    val bio: String = "",
    val personalUrl: String = "",
    val publishPublicInvites: Boolean = false,
    val discoverableByContacts: Boolean = true,
    val showDistrictToMembers: Boolean = true,
    val profileVisibility: Map<String, Boolean> = emptyMap(),
    val profileVisibilitySupported: Boolean = false,
    val showInterestsToMembers: Boolean? = null,
    val company: String = "", val jobTitle: String = "",
    val nationality: String = "",
    val locationBase: String = "",
    val birthday: String = "",
    val instagram: String = "", val telegram: String = "",
    val facebook: String = "", val linkedin: String = "",
    val tiktok: String = "",
    val languagePreferences: List<LanguagePreferenceEntry> = emptyList(),
    val languageLevel: String = "",
    val dietaryPreferences: List<String> = emptyList(),
    val dietaryOther: String = "",
    val allergies: List<String> = emptyList(),
    val allergiesOther: String = "",
    val musicalPreferences: String = "",
    val fitnessGoals: String = "",
    val fitnessPreferences: String = "",
    val fitnessNotes: String = "",
    val interestAreas: List<String> = emptyList(),
    val communityGoals: String = "",
    val currentFocus: String = "",
    val signupIntents: List<String> = emptyList(),
    val gatheredInformation: String = "",
    val reviewableInformation: String = "",
    val inviteAppearanceDescription: String = "",
    val inviteAppearanceStatus: String = "",
    val socialEnergy: String = "",
    val lifeStage: String = "",
    val activityStyle: Map<String, Any?> = emptyMap()
)
