/*
 * Holds behavior-free data: steps, time picks that group windows, kinds of time problems and
 * language sets, all nested in one singleton namespace.
 */
package com.peldanor.sponic.model

object EventWizard {
    data class Step(val key: String, val titleKey: String, val hintKey: String)

    data class TimePick(val id: String, val labelKey: String, val windows: List<Window>)

    enum class TimeProblem {
        EMPTY,
        INVALID_RANGE,
        BAD_DATE,
        PAST,
        DUPLICATE,
    }

    /**
     * Start and end are plain strings, so nothing here checks their format or order; omitted
     * arguments leave both dates null and the zone Europe/Warsaw.
     */
    data class Window(
        val dow: Int,
        val start: String,
        val end: String,
        val date: String? = null,
        val timezone: String = "Europe/Warsaw",
        val restoreDate: String? = null,
    )

    data class WizardLanguage(val code: String, val native: String)

    data class WizardLanguageSets(
        val country: String,
        val city: String,
        val currency: String,
        val primary: List<String>,
        val interfaceLanguages: List<String>,
        val event: List<String>,
        val extendedEvent: List<String>,
        val broadEvent: List<String>,
    )
}
