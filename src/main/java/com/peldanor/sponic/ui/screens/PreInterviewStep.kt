/*
 * Orders the pre-interview steps and gives each one a fixed analytics key.
 */
package com.peldanor.sponic.ui.screens

/** The steps of the pre-interview. QUESTION_STEPS leaves out Language and MeetFern, which are
 *  screens rather than questions. */
enum class PreInterviewStep {
    Language, Name, Birthday, Gender, Location, Intent, MeetFern;

    /**
     * The exhaustive when means a new step won't compile until it is given a key.
     */
    val analyticsKey: String
        get() = when (this) {
            Language -> "language"
            Name -> "name"
            Birthday -> "birthday"
            Gender -> "gender"
            Location -> "location"
            Intent -> "intent"
            MeetFern -> "meet-fern"
        }

    companion object {
        /**
         * Filtering entries keeps declaration order, so the list runs Name, Birthday, Gender,
         * Location, Intent.
         */
        val QUESTION_STEPS: List<PreInterviewStep> = entries.filter { it != Language && it != MeetFern }
    }
}
