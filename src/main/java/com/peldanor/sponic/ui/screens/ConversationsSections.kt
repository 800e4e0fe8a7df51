/*
 * The three sections of the messages inbox and its back button. fernHostSection shows the one card
 * for the Fern thread (always, even before it holds a message), conversationListSection one card per
 * listed event or member thread with its preview, time and unread badge, and newMessageSection the
 * recipient picker, handing the screen's plain values to ConversationsSectionContent as state
 * holders. Every card opens its thread through onOpenThread with (conversation id, kind, title,
 * other member's app user id, event source, event id).
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.analytics.PerfTelemetry
import com.peldanor.sponic.network.MessagingClient
import com.peldanor.sponic.ui.components.SponicaActionCard

/** Inbox thread opener: (conversation id, kind, title, other app user id, event source, event id). */
internal typealias OpenThread = (String?, String, String?, String?, String?, String?) -> Unit

/**
 * The Fern card. Fern's thread is opened by kind alone (no conversation id), as every other way
 * into it does, so its draft and its virtual thread stay the same whichever way it is opened.
 */
@Composable
internal fun fernHostSection(
    fern: MessagingClient.ConversationSummary?,
    language: String,
    fernChatAvatarUrl: String?,
    copyStrings: Map<String, String>,
    onOpenThread: OpenThread,
) {
    val name = copyString(copyStrings, "mobile.messages.fern_name", "Fern")
    val fallback = copyString(copyStrings, "mobile.messages.fern_preview", "Ask me anything about your plans.")
    SponicaActionCard(
        icon = Icons.Filled.AutoAwesome,
        title = name,
        description = fern?.let { previewOrDefault(copyStrings, it, fallback) } ?: fallback,
        modifier = Modifier.testTag(MessagesTestTags.FERN_CARD),
        avatarName = name,
        avatarUrl = fernChatAvatarUrl ?: fern?.other?.avatar_url,
        descriptionMaxLines = 2,
        trailingContent = {
            ConversationRowTrailing(
                timestamp = conversationRowTimestampLabel(fern?.last_message_at, language),
                rowUnread = fern?.unread_count ?: 0,
                copyStrings = copyStrings,
            )
        },
        onClick = {
            PerfTelemetry.beginInteraction("open_thread")
            onOpenThread(null, "fern", name, null, null, null)
        },
    )
}

/** One card per listed event or member thread, in the order given. */
@Composable
internal fun conversationListSection(
    conversations: List<MessagingClient.ConversationSummary>,
    language: String,
    copyStrings: Map<String, String>,
    onOpenThread: OpenThread,
) {
    conversations.forEachIndexed { index, c ->
        if (index > 0) Spacer(Modifier.height(10.dp))
        val title = c.other.name.ifBlank { c.title.orEmpty() }.ifBlank {
            if (c.kind == "event") {
                copyString(copyStrings, "mobile.messages.group_chat", "Group chat")
            } else {
                copyString(copyStrings, "mobile.messages.a_member", "A member")
            }
        }
        SponicaActionCard(
            icon = if (c.kind == "event") Icons.Filled.Groups else Icons.Filled.Person,
            title = title,
            description = previewOrDefault(copyStrings, c, copyString(copyStrings, "mobile.messages.no_messages_yet", "No messages yet")),
            avatarName = title,
            avatarUrl = c.other.avatar_url,
            descriptionMaxLines = 2,
            trailingContent = {
                ConversationRowTrailing(
                    timestamp = conversationRowTimestampLabel(c.last_message_at ?: c.last_message?.created_at, language),
                    rowUnread = c.unread_count,
                    copyStrings = copyStrings,
                )
            },
            onClick = {
                PerfTelemetry.beginInteraction("open_thread")
                onOpenThread(c.conversation_id.takeIf { it.isNotBlank() }, c.kind, title, c.other.app_user_id, c.event_source, c.event_id)
            },
        )
    }
}

/** The recipient picker: search field, event groups and people without a thread yet. */
@Composable
internal fun ColumnScope.newMessageSection(
    eventTargets: List<MessagingClient.EventGroup>,
    memberTargets: List<MessagingClient.Member>,
    recipientSearch: String,
    onRecipientSearchChange: (String) -> Unit,
    isSearchingFurther: Boolean,
    copyStrings: Map<String, String>,
    onOpenThread: OpenThread,
    conversations: List<MessagingClient.ConversationSummary>,
    messagingMembers: List<MessagingClient.Member>,
    memberConversations: List<MessagingClient.ConversationSummary>,
    messagingEventGroups: List<MessagingClient.EventGroup>,
) {
    ConversationsSectionContent(
        copyStrings = copyStrings,
        filteredGroups = eventTargets,
        recipientQuery = if (isSearchingFurther) recipientSearch.trim() else "",
        filteredMembers = memberTargets,
        recipientSearchState = ValueState(recipientSearch, onRecipientSearchChange),
        onOpenThread = onOpenThread,
        conversationsState = ValueState(conversations),
        membersState = ValueState(messagingMembers),
        memberConvos = memberConversations,
        eventGroupsState = ValueState(messagingEventGroups),
    )(this)
}

/** Back arrow for the inbox's top bar. */
internal fun conversationsBackNavigation(onBack: () -> Unit, copyStrings: Map<String, String>): @Composable () -> Unit = {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = copyString(copyStrings, "mobile.common.back", "Back"))
    }
}

/**
 * A value the inbox already holds (in its own state) shown to the picker as a state holder:
 * reads give [current], writes go to [onChange].
 */
private class ValueState<T>(private val current: T, private val onChange: (T) -> Unit = {}) : MutableState<T> {
    override var value: T
        get() = current
        set(value) = onChange(value)

    override fun component1(): T = current

    override fun component2(): (T) -> Unit = onChange
}
