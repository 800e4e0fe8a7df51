/*
 * Small value types that the invitations screen's callback holders carry: the outcome a saved
 * event edit reports, the lookup state of a shared invite link, the event that an accepted
 * invite hands over to the attendance view, a picked place, and the order and filter of an
 * event list.
 */
package com.peldanor.sponic.ui.screens

/** What a save sent to the backend came to. */
sealed class BackendOutcome {
    /** Saved; [version] is the invitation's new version when the server returned it. */
    data class Saved(val invitationId: String, val version: Int?) : BackendOutcome()

    /** Refused or failed, with the server's code and message when there were any. */
    data class Failed(val errorCode: String?, val message: String?) : BackendOutcome()
}

/** Where the lookup of a shared invite link stands. */
enum class PublicInviteLookupStatus { Loading, Found, Accepted, Declined, Failed }

/** An invite just accepted, handed over to the attendance view: the event and the seat state. */
data class AttendanceHandover(val invitationId: String, val state: String?)

/** A place picked for an event: its name, address and coordinates when known. */
data class PlaceDetails(
    val name: String,
    val address: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
)

/** Order of an event list. */
enum class EventListSortOrder { Soonest, Newest }

/** Which events an event list shows. */
enum class EventListFilter { All, Hosting, Joined }
