/*
 * Asks the user why they hid something and sends the chosen reason. HideWhyHost shows
 * HideWhyDialog only while the controller holds a target. Picking a bucket clears that target,
 * builds a request body from target and bucket, and sends it on a coroutine. Dismissing only
 * clears the target.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.launch

@Composable
fun HideWhyDialog(
    copyStrings: Map<String, String>,
    onPick: (HideWhyBucket) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(copyText(copyStrings, "mobile.invitations.hide_why.title", fallback = "Why hide this?")) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    copyText(
                        copyStrings,
                        "mobile.invitations.hide_why.body",
                        fallback = "Optional. It helps us suggest better things.",
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // One full-width button per HideWhyBucket entry, in declaration order; each click
                // reports its own bucket, so a new entry gets a button with no other change here.
                for (bucket in HideWhyBucket.entries) {
                    OutlinedButton(onClick = { onPick(bucket) }, modifier = Modifier.fillMaxWidth()) {
                        hideWhyBucketLabel(copyStrings, bucket)
                    }
                }
            }
        },
        // The dialog is closed by picking a reason or dismissing; there is no confirm action.
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { hideWhyDismissLabel(copyStrings) }
        },
    )
}

/**
 * remember keeps one controller per call site across recompositions, so a target set on it
 * survives the caller recomposing.
 */
@Composable
fun rememberHideWhyController(): HideWhyController = remember { HideWhyController() }

@Composable
fun HideWhyHost(
    controller: HideWhyController,
    copyStrings: Map<String, String>,
    alert: DisappearingAlertController,
    send: suspend (HideWhyTarget, Map<String, String>) -> Boolean,
) {
    // Taken before the early return, so the same scope stays alive after the target is cleared and
    // a send already launched keeps running while the host is composed.
    val scope = rememberCoroutineScope()
    // With no target nothing is drawn; pending holds the target locally so the send still has it
    // after the controller is cleared.
    val pending = controller.target ?: return
    HideWhyDialog(
        copyStrings = copyStrings,
        onPick = { bucket ->
            controller.target = null
            val body = hideWhyRequestBody(pending, bucket) ?: return@HideWhyDialog
            scope.launch {
                hideWhyHostSend(alert, copyStrings, send, pending, body)
            }
        },
        onDismiss = { controller.target = null },
    )
}
