/*
 * Groups the immutable data shapes for the event wizard: a cost choice with its label and hint
 * keys, and the full draft of an event being built.
 */
package com.peldanor.sponic.model

import java.time.ZonedDateTime

object EventWizard {

    /**
     * As a data class, two picks are equal only when value, labelKey and hintKey all match.
     */
    data class CostPick(
        val value: String,
        val labelKey: String,
        val hintKey: String
    )

    /**
     * automaticLanguageManagement defaults from the languages argument, so an empty list gives
     * true; copy(languages = listOf("pl")) keeps the old flag rather than recomputing it.
     */
    data class Draft(
        val windows: List<Window>,
        val seededAt: ZonedDateTime? = null,
        val locationName: String,
        val locationDistrict: String,
        val locationTbd: Boolean = false,
        val locationLat: Double? = null,
        val locationLng: Double? = null,
        val locationPreserved: Boolean = false,
        val locationLocked: Boolean = false,
        val costLocked: Boolean = false,
        val datesRolledForward: Boolean = false,
        val genderPreference: String?,
        val minCapacity: Int,
        val capacity: Int,
        val visibility: String,
        val languages: List<String>,
        val automaticLanguageManagement: Boolean = languages.isEmpty(),
        val costModel: String,
        val pricePln: String,
        val costNote: String = "",
        val sponsorName: String = "",
        val timeNote: String = "",
        val locationNote: String = "",
        val title: String = "",
        val description: String = "",
        val activityId: String? = null,
        val theme: String? = null
    )

}
