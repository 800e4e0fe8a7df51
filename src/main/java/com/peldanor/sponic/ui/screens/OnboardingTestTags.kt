/*
 * Holds the test tag strings for the onboarding screens, grouped by step. Fixed controls use
 * constants, and per-option controls are built by functions that append a value to a fixed prefix.
 * UI code and tests that both use these names see the same strings.
 */
package com.peldanor.sponic.ui.screens

object OnboardingTestTags {
    // Shell ──────────────────────────────────────────────────────────────
    const val PROGRESS = "onboarding.progress"
    /**
     * Uses the step's analyticsKey as the suffix, so two steps with the same key get the same tag.
     */
    fun step(step: PreInterviewStep): String = "onboarding.step.${step.analyticsKey}"

    // Meet Fern
    const val MEET_FERN_START = "onboarding.meet_fern.start"
    const val MEET_FERN_ALTERNATE = "onboarding.meet_fern.alternate"
    const val MEET_FERN_BACK = "onboarding.meet_fern.back"

    // Language
    const val LANGUAGE_CONTINUE = "onboarding.language.continue"
    /**
     * The code goes in unchanged under the "onboarding.name.language" prefix; e.g. "pl" gives
     * "onboarding.name.language.pl".
     */
    fun language(code: String): String = "onboarding.name.language.$code"

    // Name
    const val NAME_FIELD = "onboarding.name.field"
    const val NAME_CONTINUE = "onboarding.name.continue"
    const val NAME_BACK = "onboarding.name.back"

    // Gender
    const val GENDER_CONTINUE = "onboarding.gender.continue"
    const val GENDER_BACK = "onboarding.gender.back"
    /**
     * Only "__na__" is renamed to "prefer_not", so "__na__" gives
     * "onboarding.gender.option.prefer_not". Every other value is kept as it is.
     */
    fun genderOption(value: String): String =
        "onboarding.gender.option.${value.let { if (it == "__na__") "prefer_not" else it }}"

    // DOB
    const val DOB_MONTH = "onboarding.dob.month"
    const val DOB_YEAR = "onboarding.dob.year"
    const val DOB_DAY = "onboarding.dob.day"
    const val DOB_CONTINUE = "onboarding.dob.continue"
    const val DOB_BACK = "onboarding.dob.back"

    // Location
    const val LOCATION_MORE = "onboarding.location.more"
    const val LOCATION_CONTINUE = "onboarding.location.continue"
    const val LOCATION_BACK = "onboarding.location.back"
    /**
     * The district name is appended exactly as passed, so any spaces or case in it appear in the
     * tag.
     */
    fun district(name: String): String = "onboarding.location.district.$name"
    const val LOCATION_NOT_WARSAW = "onboarding.location.not_warsaw"

    // Intent
    const val INTENT_CONTINUE = "onboarding.intent.continue"
    const val INTENT_BACK = "onboarding.intent.back"
    fun intentOption(value: String): String = "onboarding.intent.option.$value"

    // Photo
    const val PHOTO_CONTINUE = "onboarding.photo.continue"
    const val PHOTO_BACK = "onboarding.photo.back"

    // Tags
    const val TAGS_CONTINUE = "onboarding.tags.continue"

    // Agent + logistics
    const val AGENT_LINK = "onboarding.agent.link"
    const val LOGISTICS_CONTINUE = "onboarding.logistics.continue"
    const val LOGISTICS_SKIP = "onboarding.logistics.skip"
}
