package com.peldanor.sponic.ui.screens

/** What tapping a Yours row does. */
sealed interface HomeSlotAction {
    /** Open the invited event by invitation id. */
    data class OpenEvent(val invitationId: String) : HomeSlotAction

    /** Open a host's own invitation by invitation id. */
    data class OpenOwnInvitation(val invitationId: String) : HomeSlotAction

    /** Open the Yours view. */
    data object OpenYours : HomeSlotAction

    /** Open a specific event on the app Calendar. */
    data class OpenCalendarEvent(val eventId: String) : HomeSlotAction

    /** Open just the Calendar tab (no specific event). */
    data object OpenCalendar : HomeSlotAction

    /** Start the Fern interview. */
    data object StartInterview : HomeSlotAction
}
