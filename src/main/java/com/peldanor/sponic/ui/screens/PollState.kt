/*
 * Requests the state from the client in the top bar's current language, always with ensureDrafts
 * turned off.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.SponicaTopBarActions

/**
 * Returns the client's Result as is; failures are neither unwrapped nor retried here.
 */
internal suspend fun pollState(
  token: String,
  client: SpotkaInvitationsClient,
  topBarActions: SponicaTopBarActions,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.StateResponse> =
  client.state(
    authToken = token,
    locale = topBarActions.language.code,
    ensure = false,
  )
