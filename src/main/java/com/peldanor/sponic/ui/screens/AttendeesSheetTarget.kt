/*
 * Holds an invitation id, title and person chips for an attendees sheet; hub inviting is off by
 * default and the full invitation may be absent.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

data class AttendeesSheetTarget(
    val invitationId: String,
    val title: String,
    val people: List<SpotkaInvitationsClient.PersonChip>,
    val canInviteHub: Boolean = false,
    val invitation: SpotkaInvitationsClient.Invitation? = null,
)
