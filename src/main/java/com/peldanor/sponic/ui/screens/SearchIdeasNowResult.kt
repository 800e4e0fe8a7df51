/*
 * Asks the ideas client to search now and returns its result.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaIdeasClient

internal suspend fun searchIdeasNowResult(ideasClient: SpotkaIdeasClient, token: String) =
  ideasClient.searchNow(token)
