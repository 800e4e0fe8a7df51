/*
 * Sends one selection-reason answer for the match's invitation and turns the result into feedback.
 * On success it shows a disappearing alert, then calls onDone(true, demotion count, null). On any
 * other result it calls onDone(false, null, error text) and shows no alert.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import com.peldanor.sponic.network.SpotkaIdeasClient
import kotlinx.coroutines.CoroutineScope

// Saves the selection-reason answer, then reports the outcome through a
// disappearing alert and the onDone callback.
internal suspend fun saveSelectionReason(
    client: SpotkaInvitationsClient,
    match: SpotkaInvitationsClient.Match,
    factor: String,
    reason: String,
    direction: String,
    answerClaimKey: String,
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    copyStrings: Map<String, String>,
    alert: DisappearingAlertController,
    onDone: (Boolean, Int?, String?) -> Unit,
) {
    // callWithRefresh gets the current token and the refresh lambda, and the block runs with
    // whatever token it supplies as it; only a Result.Ok counts as saved.
    when (val saved = callWithRefresh(authToken, refreshAuthToken) {
        client.selectionReasonFeedback(
            it, match.invitation_id, factor, reason, direction, answerClaimKey,
            listOf("srf", "bootstrap", match.invitation_id, factor, reason, answerClaimKey, direction, "v2").joinToString(":"),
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

/*
 * Saves the user's feedback on why an idea was chosen and reports back through onDone as (success,
 * demotion count, error text). A blank idea id fails at once, with no network call. Otherwise the
 * request goes through callIdeasWithRefresh with the current token and the refresh function.
 * Success shows a localized alert before onDone. Any other result sends only the error text.
 */
internal suspend fun saveSelectionReason(
    scope: CoroutineScope,
    idea: SpotkaIdeasClient.Idea,
    onDone: (Boolean, Int?, String?) -> Unit,
    copyStrings: Map<String, String>,
    direction: String,
    alert: DisappearingAlertController,
    ideasClient: SpotkaIdeasClient,
    factor: String,
    subtype: String,
    claimKey: String,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
) {
    // A null id becomes an empty string, so the blank check rejects both null and whitespace ids.
    val recId = idea.id.orEmpty()
    if (recId.isBlank()) {
        onDone(
            false,
            null,
            copyText(copyStrings, "mobile.selection_reason.error", fallback = "Could not save that. Try again."),
        )
        return
    }
    when (val r = callIdeasWithRefresh(authToken, refreshAuthToken) { token ->
        sendSelectionReasonFeedback(
            client = ideasClient,
            token = token,
            recId = recId,
            factor = factor,
            subtype = subtype,
            direction = direction,
            claimKey = claimKey,
        )
    }) {
        is SpotkaIdeasClient.Result.Ok -> {
            val demotionCount: Int? = r.data.demotion_count
            val msg: String =
                if (direction == "less_factor" && demotionCount != null && demotionCount > 0) {
                    copyText(
                        copyStrings,
                        "mobile.selection_reason.demoted_count",
                        mapOf("count" to demotionCount.toString()),
                        "Demoted ${demotionCount} times",
                    )
                } else {
                    copyText(copyStrings, "mobile.selection_reason.thanks", fallback = "Thanks — we will use that.")
                }
            alert(msg)
            onDone(
                true,
                demotionCount,
                null,
            )
        }
        else -> {
            // Every result that is not Ok maps to the same error text, with no demotion count.
            onDone(
                false,
                null,
                copyText(copyStrings, "mobile.selection_reason.error", fallback = "Could not save that. Try again."),
            )
        }
    }
}
