/*
 * Pairs one invitation with its interested count as a single immutable value.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

internal data class UnpublishBlockedTarget(
  val invitation: SpotkaInvitationsClient.Invitation,
  val interestedCount: Int,
)
