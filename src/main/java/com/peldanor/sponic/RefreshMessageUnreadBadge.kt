/*
 * Reads the unread-message count for the bottom-bar and top-bar badges, and, while anything is
 * unread, the conversations that hold unread messages for the home screen's previews. The thread
 * open on screen is left out of the previews. A failed read keeps the last badge and previews.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.MessagingClient

/** Refreshes [unreadCount] and [unreadPreviews] with [token]. */
internal suspend fun refreshMessageUnreadBadge(
    messagingClient: MessagingClient,
    activity: MainActivity,
    language: MutableState<Language>,
    screen: MutableState<Screen>,
    unreadPreviews: MutableState<List<MessagingClient.ConversationSummary>>,
    unreadCount: MutableState<Int>,
    token: String,
) {
    when (val count = messagingClient.unreadCount(token)) {
        is MessagingClient.Result.Ok -> unreadCount.value = count.data.unread_count.coerceAtLeast(0)
        is MessagingClient.Result.Error -> return
    }
    if (unreadCount.value == 0) {
        unreadPreviews.value = emptyList()
        return
    }
    val openConversationId = (screen.value as? Screen.MessageThread)?.conversationId
    when (val list = messagingClient.listConversations(token, app = "spotka", displayLanguage = language.value.code)) {
        is MessagingClient.Result.Ok -> unreadPreviews.value = list.data.conversations.orEmpty()
            .filter { it.unread_count > 0 && it.conversation_id != openConversationId }
        is MessagingClient.Result.Error -> Unit
    }
}
