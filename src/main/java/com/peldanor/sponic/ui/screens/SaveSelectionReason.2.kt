/*
 * Saves the user's feedback on why an idea was chosen and reports back through onDone as (success,
 * demotion count, error text). A blank idea id fails at once, with no network call. Otherwise the
 * request goes through callIdeasWithRefresh with the current token and the refresh function.
 * Success shows a localized alert before onDone. Any other result sends only the error text.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaIdeasClient
import com.peldanor.sponic.ui.components.DisappearingAlertController
import kotlinx.coroutines.CoroutineScope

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
    refreshAuthToken: suspend () -> String,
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
