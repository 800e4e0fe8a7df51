/*
 * Retracts a question through eventQaSectionWithToken and, only on success, updates the per-event
 * maximum and remaining count from the server data. Busy clearing and the reload bump always
 * follow.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.SpotkaInvitationsClient

internal suspend fun EventQaRetractAction(
    client: SpotkaInvitationsClient,
    question: SpotkaInvitationsClient.EventQuestion,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    maxQuestions: MutableState<Int>,
    remaining: MutableState<Int?>,
    actionBusyId: MutableState<String?>,
    reloadTick: MutableState<Int>,
) {
    val retracted = eventQaSectionWithToken(authToken, refreshAuthToken) { token ->
        EventQaRetractRequest(client, question, token)
    }
    if (retracted is SpotkaInvitationsClient.Result.Ok) {
        val data = retracted.data.data
        maxQuestions.value = data?.max_questions_per_event ?: maxQuestions.value
        val nextRemaining = data?.remaining_questions
        val prevRemaining = remaining.value
        // A retracted question gives one slot back, capped at the per-event maximum.
        remaining.value = when {
            // Takes the larger of the local estimate min(max, prev+1) and the server count, e.g.
            // max 5, prev 2, server 4 gives max(3, 4) = 4.
            prevRemaining != null ->
                maxOf((maxQuestions.value).coerceAtMost(prevRemaining + 1), nextRemaining ?: 0)
            nextRemaining != null -> nextRemaining
            else -> remaining.value
        }
    }
    // Error or null results leave the counters untouched but still reach these two steps.
    actionBusyId.value = null
    reloadTick.value += 1
}
