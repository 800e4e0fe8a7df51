/*
 * Saves the given interest slugs through the ideas client and returns the client's result
 * unchanged.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaIdeasClient

internal suspend fun saveSignalGapInterestsResult(ideasClient: SpotkaIdeasClient, token: String, slugs: List<String>) =
  ideasClient.setInterests(token, slugs)
