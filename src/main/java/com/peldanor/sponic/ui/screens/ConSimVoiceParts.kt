/*
 * The small pieces ConSimVoiceScreen draws: its top bar with the live status and run code, the
 * error card's text, a persona button's label and the active-session card. They only show what
 * the screen passes in.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.peldanor.sponic.network.ConSimClient
import com.peldanor.sponic.ui.components.SponicaTopAppBar
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicaSpacing

/** Top bar: back arrow, and while a session runs the status plus run code after the title. */
@Composable
internal fun ConSimTopBar(
    topBarActions: SponicaTopBarActions,
    onBack: () -> Unit,
    statusLabel: String,
    runCode: String?,
    running: Boolean,
) {
    SponicaTopAppBar(
        title = if (running) "ConSim · $statusLabel" else "ConSim",
        topBarActions = topBarActions,
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        },
        extraActions = {
            if (running && runCode != null) {
                Text(runCode, style = MaterialTheme.typography.labelMedium)
            }
        },
    )
}

/** Text of the error card. */
@Composable
internal fun ErrorCardBody(message: String) {
    Text(
        message,
        modifier = Modifier.padding(SponicaSpacing.step3),
        color = MaterialTheme.colorScheme.onErrorContainer,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** A persona button: display name and its primary language. */
@Composable
internal fun PersonaButtonLabel(persona: ConSimClient.Persona) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(persona.display_name.ifBlank { persona.slug }, fontWeight = FontWeight.SemiBold)
        if (persona.primary_language.isNotBlank()) {
            Text(persona.primary_language, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** The active-session card: persona, status and run code. */
@Composable
internal fun SessionCardBody(persona: ConSimClient.Persona?, statusLabel: String, runCode: String?) {
    Column(modifier = Modifier.padding(SponicaSpacing.step3)) {
        Text(persona?.display_name ?: "Persona", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        Text(statusLabel, style = MaterialTheme.typography.bodyMedium)
        if (runCode != null) {
            Text("Run $runCode", style = MaterialTheme.typography.bodySmall)
        }
    }
}
