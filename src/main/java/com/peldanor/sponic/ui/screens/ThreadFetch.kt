/*
 * Fetches a thread by passing its id, cid and display language unchanged to
 * MessagingClient.thread.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.MessagingClient

internal suspend fun fetchThread(
    client: MessagingClient,
    threadId: String,
    cid: String,
    displayLanguage: String,
): MessagingClient.Result<MessagingClient.ThreadResponse> =
    client.thread(threadId, cid, displayLanguage)
