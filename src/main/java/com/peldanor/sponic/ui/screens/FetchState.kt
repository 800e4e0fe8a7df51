/*
 * Requests the state in the top bar's language and lets the caller choose ensureDrafts; with false
 * it sends the same request as pollState.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.SponicaTopBarActions

/**
 * The language code is read at call time, so a language switch applies to the next fetch.
 */
internal suspend fun fetchState(
  token: String,
  client: SpotkaInvitationsClient,
  topBarActions: SponicaTopBarActions,
  ensureDrafts: Boolean,
): SpotkaInvitationsClient.Result<SpotkaInvitationsClient.StateResponse> =
  client.state(
    authToken = token,
    locale = topBarActions.language.code,
    ensure = ensureDrafts,
  )
