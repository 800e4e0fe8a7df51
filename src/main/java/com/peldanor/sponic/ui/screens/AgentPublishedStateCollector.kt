/*
 * Parses an attribute map into an agent state and writes that state's wire string into shared
 * Compose state. When parsing yields null, it writes null.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.ui.components.fernAgentStateFromAttributes

private class AgentPublishedStateCollector(private val agentPublishedState: MutableState<String?>) {
    suspend fun collect(attrs: Map<String, String>) {
        val state = fernAgentStateFromAttributes(attrs)
        agentPublishedState.value = state?.wire
    }
}
