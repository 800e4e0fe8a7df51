package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

/** The leave dialog's subject: which event, the host and the rest of the group. */
internal data class LeaveEventTarget(
    val invitationId: String,
    val hostName: String,
    val hostAvatar: String?,
    val others: List<SpotkaInvitationsClient.PersonChip>,
    val capacity: Int,
    val minCapacity: Int,
    /** The host's user id. */
    val hostUserId: String? = null,
    val interestedCount: Int = 0,
    /** Session title. */
    val title: String = "",
    /** Negotiated time windows. */
    val timeWindows: List<SpotkaInvitationsClient.TimeWindow> = emptyList(),
    /** Event window start. */
    val eventStartsAt: String? = null,
    /** Event window end (companion to [eventStartsAt]). */
    val eventEndsAt: String? = null,
    /** Negotiated venues. */
    val locations: List<SpotkaInvitationsClient.LocationCandidate> = emptyList(),
)
