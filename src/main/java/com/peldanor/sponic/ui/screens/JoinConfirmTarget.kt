package com.peldanor.sponic.ui.screens

/** The pending join-confirmation: the invitation, its capacity, who's hosting, how many others
 *  are attending, the session title, the time, and the venue. */
data class JoinConfirmTarget(
    val invitationId: String,
    val capacity: Int,
    val hostName: String,
    val otherCount: Int,
    val sharedInvitationKind: String? = null,
    val sharedInvitationRef: String? = null,
    val title: String = "",
    /** Short worded time; null when not set. */
    val whenText: String? = null,
    /** Short place text; null when not set. */
    val placeText: String? = null,
)
