/*
 * Uploads attachment bytes through MessagingClient, reading the conversation id and kind from
 * shared Compose state.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.MessagingClient

/**
 * The arguments are reordered for uploadAttachment, with item first. Both state values are read
 * once, at the moment of the call.
 */
private suspend fun uploadMedia(
    client: MessagingClient,
    app: String,
    recipientAppUserId: String,
    bytes: ByteArray,
    eventSource: String,
    eventId: String,
    conversationId: MutableState<String>,
    kindState: MutableState<String>,
    item: String,
): MessagingClient.Result<MessagingClient.UploadResponse> =
    client.uploadAttachment(item, app, conversationId.value, kindState.value, recipientAppUserId, bytes, eventSource, eventId)
