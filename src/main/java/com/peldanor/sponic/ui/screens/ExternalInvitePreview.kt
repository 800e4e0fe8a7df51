package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

/** A peeked external invite: the token, its invitation, and a masked email if any. */
data class ExternalInvitePreview(
    val token: String,
    val invitation: SpotkaInvitationsClient.ExternalInvitePeekInvitation,
    val maskedEmail: String?,
)
