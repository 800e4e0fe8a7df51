/*
 * Holds a member invitation card's text; its invitation id may be null.
 */
package com.peldanor.sponic.ui.screens

data class HomeMemberInvitationCardModel(
    val invitationId: String?,
    val title: String,
    val description: String,
)
