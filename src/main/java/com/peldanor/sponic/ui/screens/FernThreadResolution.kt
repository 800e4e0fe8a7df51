/*
 * Decides whether a fern chat still needs a conversation lookup, and picks the first listed fern
 * conversation that has a non-blank id.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.network.MessagingClient

object FernThreadResolution {
    fun shouldLookUp(kind: String, conversationId: String?): Boolean =
        kind == "fern" && conversationId.isNullOrBlank()

    fun existingFernConversationId(conversations: List<MessagingClient.ConversationSummary>?): String? {
        // A null list is treated as empty, which gives null.
        val fern = conversations.orEmpty().firstOrNull { summary ->
            summary.kind == "fern" && !summary.conversation_id.isNullOrBlank()
        }
        return fern?.conversation_id
    }
}
