/*
 * Renders an assist summary as a Compose content block: the summary text sits in a padded,
 * top-aligned column, and an undo button appears beneath it only while canUndo holds true. The
 * class stands in for a composable lambda, so a caller passes an instance wherever a `@Composable
 * () -> Unit` is expected. It reads canUndo and undoBusy to decide what to draw and hands every
 * shared state holder on to undoLastChange when the button is pressed.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaSpacing

import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState fields are holders shared with the caller, so a change made through them
 * anywhere shows up here on the next recomposition.
 */
private class AssistSummaryContent(
    private val summary: String,
    private val scope: CoroutineScope,
    private val invitationsClient: SpotkaInvitationsClient,
    private val invitationId: String,
    private val refreshAuthToken: suspend () -> String?,
    private val copyStrings: Map<String, String>,
    private val canUndo: MutableState<Boolean>,
    private val liveToken: MutableState<String?>,
    private val undoBusy: MutableState<Boolean>,
    private val undoNotice: MutableState<String?>,
    private val lastChangeSummary: MutableState<String?>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(SponicaSpacing.step4),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = summary,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
            )
            // Reading canUndo.value during composition subscribes this block to it, so when it
            // turns false the spacer and button drop out entirely rather than showing disabled.
            if (canUndo.value) {
                Spacer(modifier = Modifier.height(10.dp))
                // The button is disabled while undoBusy is true, which blocks a second tap during
                // a running undo, and its label is drawn by UndoButtonContent from the same busy
                // state.
                OutlinedButton(
                    onClick = remember(
                        scope,
                        invitationsClient,
                        invitationId,
                        refreshAuthToken,
                        copyStrings,
                    ) {
                        {
                            // All the shared state holders are passed on, so whatever
                            // undoLastChange writes to them flows back into this layout.
                            invitationAssistScreenUndoLastChange(
                                scope,
                                liveToken,
                                undoBusy,
                                invitationsClient,
                                invitationId,
                                refreshAuthToken,
                                canUndo,
                                copyStrings,
                                undoNotice,
                                lastChangeSummary,
                            )
                        }
                    },
                    enabled = !undoBusy.value,
                    shape = SponicShapes.button,
                    content = { UndoButtonContent(undoBusy.value, copyStrings) },
                )
            }
        }
    }
}
