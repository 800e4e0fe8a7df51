/*
 * Sends one selection-reason answer for the match's invitation and turns the result into feedback.
 * On success it shows a disappearing alert, then calls onDone(true, demotion count, null). On any
 * other result it calls onDone(false, null, error text) and shows no alert.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController

// Saves the selection-reason answer, then reports the outcome through a
// disappearing alert and the onDone callback.
internal suspend fun saveSelectionReason(
    client: SpotkaInvitationsClient,
    match: SpotkaInvitationsClient.Match,
    factor: String,
    reason: String,
    direction: String,
    answerClaimKey: String,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    copyStrings: Map<String, String>,
    alert: DisappearingAlertController,
    onDone: (Boolean, Int?, String?) -> Unit,
) {
    // callWithRefresh gets the current token and the refresh lambda, and the block runs with
    // whatever token it supplies as it; only a Result.Ok counts as saved.
    when (val saved = callWithRefresh(authToken, refreshAuthToken) {
        client.saveSelectionReasonFeedback(
            it, match.invitation_id, "bootstrap", factor, reason, direction, answerClaimKey
        )
    }) {
        is SpotkaInvitationsClient.Result.Ok -> {
            val demoted = saved.data.demotion_count
            // The demotion text needs direction less_factor and a positive count: less_factor with
            // demotion_count 3 gives the demoted_count copy with count "3", while a count of 0 or
            // null, or any other direction, gives the thanks copy.
            val message = if (direction == "less_factor" && demoted != null && demoted > 0) {
                copyText(
                    copyStrings,
                    "mobile.selection_reason.demoted_count",
                    mapOf("count" to "$demoted"),
                    "Demoted $demoted times",
                )
            } else {
                copyText(
                    copyStrings,
                    "mobile.selection_reason.thanks",
                    fallback = "Thanks — we will use that.",
                )
            }
            alert(message)
            // The alert is shown before onDone runs, and demoted is passed on even when it is
            // null.
            onDone(true, demoted, null)
        }
        else -> onDone(
            false,
            null,
            copyText(
                copyStrings,
                "mobile.selection_reason.error",
                fallback = "Could not save that. Try again.",
            ),
        )
    }
}
