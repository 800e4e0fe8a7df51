/*
 * Invites one member to one invitation through the client, passing memberId by name and the other
 * arguments by position.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

internal suspend fun sendMemberInvitesResult(client: SpotkaInvitationsClient, token: String, invitationId: String, memberId: String) =
  client.inviteMember(token, invitationId, inviteeUserId = memberId)
