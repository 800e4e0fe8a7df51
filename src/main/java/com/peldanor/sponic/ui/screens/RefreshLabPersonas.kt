/*
 * Loads the Lab persona list for the interview's debug persona picker (staff and test accounts
 * only) and mirrors it into the voice screen's state: the list, the current Lab agent id, and the
 * name and avatar of the persona Fern currently plays.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.LabPersonaClient

/**
 * Fetches `consim-lab-persona` `list` with the live token. Returns true when the list was loaded;
 * a missing token, an account that is not a Lab account (403) or any error leaves the state as it
 * was and returns false.
 */
suspend fun refreshLabPersonas(
    liveToken: MutableState<String?>,
    labPersonas: MutableState<List<LabPersonaClient.Persona>>,
    labCurrentId: MutableState<String?>,
    labPersonaName: MutableState<String?>,
    fernAvatarUrl: MutableState<String?>,
): Boolean {
    val token = liveToken.value?.takeIf { it.isNotBlank() } ?: return false
    val result = LabPersonaClient.list(token) as? LabPersonaClient.Result.Ok ?: return false
    val response = result.value
    labPersonas.value = response.personas
    labCurrentId.value = response.current_lab_agent_id
    val current = response.personas.firstOrNull { it.id == response.current_lab_agent_id }
    labPersonaName.value = current?.name
    fernAvatarUrl.value = current?.avatar_url
    return true
}
