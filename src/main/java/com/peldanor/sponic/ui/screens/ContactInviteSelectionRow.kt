/*
 * Identifies one selected contact; member id and invite email may each be null.
 */
package com.peldanor.sponic.ui.screens

data class ContactInviteSelectionRow(
    val contactId: String,
    val memberId: String?,
    val inviteEmail: String?,
)
