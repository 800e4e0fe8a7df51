/*
 * Plain immutable value types nested under EventWizard. They hold data only and have no behaviour
 * beyond the equality, hashCode and copy that Kotlin data classes generate.
 */
package com.peldanor.sponic.model

// Nested value types for the event wizard: header windows, language groups, the Mutation
// variants, and party size.
class EventWizard {

    data class PartySize(val minCapacity: Int, val capacity: Int)

    data class HeaderWindow(val window: Window, val extraCount: Int)

    /**
     * Being sealed, every subtype is declared here, so a when over a Mutation can be exhaustive
     * without an else branch, and adding a variant makes such whens handle it.
     */
    sealed class Mutation {
        /**
         * pricePln is nullable, so a Cost can state its model and note without any price.
         */
        data class Cost(
            val costModel: String,
            val pricePln: Double?,
            val costNote: String,
            val sponsorName: String,
        ) : Mutation()

        data class Details(val title: String, val description: String, val theme: String = "") : Mutation()

        data class Time(val windows: List<Window>, val timeNote: String = "") : Mutation()

        /**
         * Coordinates default to null and noFixedVenue to false, so a Location built from name and
         * district alone carries no position.
         */
        data class Location(
            val name: String,
            val district: String,
            val lat: Double? = null,
            val lng: Double? = null,
            val locationNote: String = "",
            val noFixedVenue: Boolean = false,
        ) : Mutation()

        data class Audience(
            val genderPreference: String?,
            // Party range [minCapacity, capacity].
            val minCapacity: Int,
            val capacity: Int,
        ) : Mutation()

        data class Visibility(val visibility: String) : Mutation()

        data class Languages(val codes: List<String>) : Mutation()
    }

    data class LanguageGroups(val primary: List<WizardLanguage>, val more: List<WizardLanguage>)
}
