/*
 * Submits a question through eventQaSectionWithToken and maps the three outcomes onto Compose
 * state. Success updates the quota counters, clears the draft, ends the busy flag, may set a
 * notice from the question status and bumps reloadTick. Error and null only end the busy flag and
 * set askError, keeping the draft text.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.SpotkaInvitationsClient

internal suspend fun EventQaAskAction(
    copyStrings: Map<String, String>,
    client: SpotkaInvitationsClient,
    invitationRef: String,
    body: String,
    authToken: String,
    refreshAuthToken: suspend () -> String?,
    maxQuestions: MutableState<Int>,
    remaining: MutableState<Int?>,
    askText: MutableState<String>,
    askBusy: MutableState<Boolean>,
    askNotice: MutableState<String?>,
    reloadTick: MutableState<Int>,
    askError: MutableState<String?>,
) {
    val asked = eventQaSectionWithToken(authToken, refreshAuthToken) { token ->
        EventQaAskRequest(client, invitationRef, body, token)
    }
    when (asked) {
        is SpotkaInvitationsClient.Result.Ok -> {
            val data = asked.data.data
            val status = data?.question?.status
            // A missing server maximum keeps the current one rather than resetting it.
            maxQuestions.value = data?.max_questions_per_event ?: maxQuestions.value
            val nextRemaining = data?.remaining_questions
            val prevRemaining = remaining.value
            // Asking uses up one slot; never go above what the server reports.
            remaining.value = when {
                // Takes the smaller of the local decrement and the server count, e.g. prev 3 and
                // server 1 give min(2, 1) = 1, and prev 0 stays at 0.
                prevRemaining != null && nextRemaining != null ->
                    minOf((prevRemaining - 1).coerceAtLeast(0), nextRemaining)
                prevRemaining != null -> (prevRemaining - 1).coerceAtLeast(0)
                nextRemaining != null -> nextRemaining
                else -> remaining.value
            }
            // The draft is cleared only on success, so a failed send keeps the typed text for
            // another try.
            askText.value = ""
            askBusy.value = false
            // Only "pending" and "rejected" produce a notice; any other status, or none, leaves
            // askNotice as it was.
            when (status) {
                "pending" ->
                    askNotice.value =
                        copyText(
                            copyStrings,
                            "mobile.invitations.qa.pending_toast",
                            fallback = "Question sent — it appears once it clears review.",
                        )
                "rejected" ->
                    askNotice.value =
                        copyText(
                            copyStrings,
                            "mobile.invitations.qa.rejected_hint",
                            fallback = "This question was not published. Contact support if you think this was a mistake.",
                        )
                else -> {}
            }
            // Only success triggers a reload; the failure branches below leave reloadTick alone.
            reloadTick.value += 1
        }
        is SpotkaInvitationsClient.Result.Error -> {
            askBusy.value = false
            // A server message takes priority; the localized ask_failed text is used only when the
            // message is null.
            askError.value = asked.message
                ?: copyText(
                    copyStrings,
                    "mobile.invitations.qa.ask_failed",
                    fallback = "Could not send your question. Please try again.",
                )
        }
        // A null result gets the same generic ask_failed text, since no server message is
        // available.
        null -> {
            askBusy.value = false
            askError.value = copyText(
                copyStrings,
                "mobile.invitations.qa.ask_failed",
                fallback = "Could not send your question. Please try again.",
            )
        }
    }
}
