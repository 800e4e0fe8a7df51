/*
 * Picks one MessagingClient send call from the composer state and returns its Result unchanged,
 * without writing either state holder. The order of checks sets precedence: a conversation id wins
 * over kind, kind "fern" wins over a recipient, and a recipient wins over the event fields.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState

import com.peldanor.sponic.network.MessagingClient

/**
 * Dispatch the current composer turn: send the text, with an optional
 * attachment id, to whichever target exists.
 *
 * Once a [conversationIdState] exists the turn always continues the same
 * conversation thread; otherwise it goes to fern, the member, or the event,
 * and fails with "missing_target" when none applies.
 */
internal suspend fun sendCurrentResult(
    token: String,
    messaging: MessagingClient,
    target: String,
    attachmentId: String?,
    locale: String,
    app: String,
    recipientAppUserId: String?,
    eventSource: String?,
    eventId: String?,
    conversationIdState: MutableState<String?>,
    kindState: MutableState<String>,
): MessagingClient.Result<MessagingClient.SendResponse> {
    // Any non-null id is used, even a blank one. In every branch, target is passed as the message
    // text.
    conversationIdState.value?.let { cid ->
        return messaging.sendToConversation(token, cid, target, attachmentId, locale)
    }
    return when (kindState.value) {
        "fern" -> messaging.sendToFern(
            authToken = token, body = target, app = app,
            attachmentId = attachmentId, displayLanguage = locale,
        )
        else -> when {
            // For kinds other than "fern" a recipient is tried first, so kind "event" with a
            // recipient set still goes to the member.
            !recipientAppUserId.isNullOrBlank() -> messaging.sendToMember(
                authToken = token, recipientAppUserId = recipientAppUserId, body = target,
                app = app, attachmentId = attachmentId, displayLanguage = locale,
            )
            // Event sending needs kind "event" plus both event fields non-blank. Otherwise the
            // local 400 error is returned without any network call.
            kindState.value == "event" && !eventSource.isNullOrBlank() && !eventId.isNullOrBlank() -> messaging.sendToEvent(
                authToken = token, eventSource = eventSource, eventId = eventId, body = target,
                app = app, attachmentId = attachmentId, displayLanguage = locale,
            )
            else -> MessagingClient.Result.Error(400, "missing_target", null)
        }
    }
}
