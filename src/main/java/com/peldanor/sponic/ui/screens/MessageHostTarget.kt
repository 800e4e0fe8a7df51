package com.peldanor.sponic.ui.screens

/** Invitation id and display title of a host to message. */
internal data class MessageHostTarget(
    val invitationId: String,
    val title: String,
)
