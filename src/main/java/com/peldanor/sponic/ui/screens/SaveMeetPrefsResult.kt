/*
 * Saves the given meet preference slugs through the ideas client and returns the client's result
 * unchanged.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.SpotkaIdeasClient

internal suspend fun saveMeetPrefsResult(ideasClient: SpotkaIdeasClient, token: String, slugs: List<String>) =
  ideasClient.setMeetPrefs(token, slugs)
