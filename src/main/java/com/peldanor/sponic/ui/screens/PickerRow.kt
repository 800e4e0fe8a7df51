package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.contacts.DeviceContact
import com.peldanor.sponic.network.SpotkaInvitationsClient

/** A picker row: the device [contact], its [match] on Spotka when known, and the [inviteEmail] the
 *  contact can be invited by. */
private data class PickerRow(
    val contact: DeviceContact,
    val match: SpotkaInvitationsClient.ContactMatch?,
    val inviteEmail: String?,
)
