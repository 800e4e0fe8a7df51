/*
 * Withdraws the item with the given id through the invitations client and returns its result.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient

internal suspend fun withdrawHiddenEventResult(client: SpotkaInvitationsClient, token: String, id: String) =
  client.withdraw(token, id)
