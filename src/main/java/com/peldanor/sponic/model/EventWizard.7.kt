/*
 * Holds one event's settings as an immutable value type, nested in an otherwise empty class and
 * referenced as EventWizard.Source.
 */
package com.peldanor.sponic.model

/**
 * Has no members of its own, and Source is nested rather than inner, so building one needs no
 * EventWizard instance.
 */
class EventWizard {
    /**
     * Data class, so equality, hashCode and copy cover every property; the twelve parameters
     * without defaults, including nullable ones like capacity and pricePln, must always be passed,
     * even as explicit null, while viewerIsOwner alone defaults to true.
     */
    data class Source(
            val id: String,
            val version: Int,
            val timeWindows: List<Window>,
            val locationName: String,
            val locationDistrict: String,
            val locationNoFixedVenue: Boolean = false,
            val locationVenueId: String? = null,
            val locationLat: Double? = null,
            val locationLng: Double? = null,
            val locationGeoConfidence: String? = null,
            val genderPreference: String?,
            val minCapacity: Int?,
            val capacity: Int?,
            val visibility: String?,
            val languages: List<String>,
            val costModel: String?,
            val pricePln: Double?,
            val costNote: String = "",
            val sponsorName: String = "",
            val timeNote: String = "",
            val locationNote: String = "",
            val title: String = "",
            val description: String = "",
            val activityId: String? = null,
            val theme: String? = null,
            val eventStartsAt: String? = null,
            val eventEndsAt: String? = null,
            val sourceCityEventId: String? = null,
            val status: String? = null,
            val viewerIsOwner: Boolean = true,
            val activeGuestCount: Int? = null,
            val hasUpcomingEncounter: Boolean? = null,
    )

}
