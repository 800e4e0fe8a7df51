/*
 * Refreshes the unread-message badge on navigation that leaves a message thread or lands on Home,
 * using previousScreen to detect the transition.
 */
package com.peldanor.sponic

import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.MessagingClient

internal suspend fun refreshMessageBadgeOnScreenChange(
    previousScreen: MutableState<Screen>,
    screen: MutableState<Screen>,
    appAuthToken: MutableState<String>,
    messagingClient: MessagingClient,
    activity: MainActivity,
    language: MutableState<Language>,
    unreadMessagePreviews: MutableState<List<MessagingClient.ConversationSummary>>,
    unreadMessageCount: MutableState<Int>
) {
    // Going from thread A to thread B counts as leaving; a repeated call on the same thread does
    // not.
    val leavingThread = previousScreen.value is Screen.MessageThread && previousScreen.value != screen.value
    // Recorded before the early returns, so every call updates the last seen screen.
    previousScreen.value = screen.value
    val openedHome = screen.value is Screen.Home
    if (!leavingThread && !openedHome) return
    val token = appAuthToken.value?.takeIf { it.isNotBlank() } ?: return
    refreshMessageUnreadBadge(
        messagingClient = messagingClient,
        activity = activity,
        language = language,
        screen = screen,
        unreadPreviews = unreadMessagePreviews,
        unreadCount = unreadMessageCount,
        token = token
    )
}
