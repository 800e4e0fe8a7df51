/*
 * Starts a run through the ConSimClient for the given token, sending only the persona's id.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.ConSimClient

private suspend fun startSessionRun(
    client: ConSimClient,
    token: String,
    persona: ConSimClient.Persona,
): ConSimClient.Result<ConSimClient.RunInfo> = client.startRun(token, persona.id)
