/*
 * Stores the agent state parsed from the attributes as its wire string, or null when nothing
 * parses.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

import com.peldanor.sponic.ui.components.fernAgentStateFromAttributes

private fun updateAgentPublishedState(
    attrs: Map<String, String>,
    agentPublishedState: MutableState<String?>,
) {
    val state = fernAgentStateFromAttributes(attrs)
    agentPublishedState.value = state?.wire
}
