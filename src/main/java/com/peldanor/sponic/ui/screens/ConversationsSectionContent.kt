/*
 * Renders a messaging recipient picker inside a column: a search field, then a list of event-group
 * cards and a list of people cards, each with its own heading and empty-state message. The caller
 * passes in already-filtered lists and the current query. The MutableState holders are read during
 * composition, so composition depends on their current values. Every card tap records an
 * "open_thread" interaction with PerfTelemetry and then calls onOpenThread. It passes the id of a
 * matching existing conversation, or null when none matches, along with the thread kind and the
 * identifiers for that kind.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.peldanor.sponic.analytics.PerfTelemetry
import com.peldanor.sponic.network.MessagingClient
import com.peldanor.sponic.ui.components.SponicaActionCard
import com.peldanor.sponic.ui.theme.SponicaSpacing

/**
 * A composable function value with a ColumnScope receiver, so the caller can hand an instance
 * straight to a column's content slot; recipientQuery is used only to choose empty-state wording,
 * while recipientSearchState backs the text field itself.
 */
internal class ConversationsSectionContent(
    private val copyStrings: Map<String, String>,
    private val filteredGroups: List<MessagingClient.EventGroup>,
    private val recipientQuery: String,
    private val filteredMembers: List<MessagingClient.Member>,
    private val recipientSearchState: MutableState<String>,
    private val onOpenThread: (
        conversationId: String?,
        kind: String,
        title: String?,
        otherAppUserId: String?,
        eventSource: String?,
        eventId: String?,
    ) -> Unit,
    private val conversationsState: MutableState<List<MessagingClient.ConversationSummary>>,
    private val membersState: MutableState<List<MessagingClient.Member>>,
    private val memberConvos: List<MessagingClient.ConversationSummary>,
    private val eventGroupsState: MutableState<List<MessagingClient.EventGroup>>,
) {
    @Composable
    operator fun invoke(sectionGroup: ColumnScope) {
        with(sectionGroup) {
            run {
                // The field displays the state's current value, and onValueChange writes every
                // edit back into that same state; remember keeps one lambda instance across
                // recompositions instead of allocating a new one each time.
                val recipientSearch = recipientSearchState.value
                TextField(
                    value = recipientSearch,
                    onValueChange = remember { { value: String -> recipientSearchState.value = value } },
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(bottom = SponicaSpacing.step4)
                            .semantics {
                                // Uses the same key and fallback as the visible label, so
                                // accessibility services announce the same text that is shown.
                                contentDescription =
                                    copyString(
                                        copyStrings,
                                        "mobile.messages.recipient_search",
                                        "Search people and event groups",
                                    )
                            },
                    label = {
                        Text(
                            copyString(
                                copyStrings,
                                "mobile.messages.recipient_search",
                                "Search people and event groups",
                            ),
                        )
                    },
                    singleLine = true,
                )
            }
            run {
                val eventGroupsTitle =
                    copyString(copyStrings, "mobile.messages.section.event_groups", "Event groups")
                Text(
                    text = eventGroupsTitle,
                    modifier = Modifier.padding(bottom = SponicaSpacing.step2),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            // An empty group list shows a single message instead of cards; a non-blank query
            // selects the "no match" wording, otherwise the "none yet" wording.
            if (filteredGroups.isEmpty()) {
                Text(
                    text = if (recipientQuery.isNotBlank()) {
                        run {
                            val key = "mobile.messages.no_event_groups_search"
                            val fallback = "No event groups match your search."
                            copyString(copyStrings, key, fallback)
                        }
                    } else {
                        run {
                            val key = "mobile.messages.no_event_groups"
                            val fallback = "No event groups are available yet."
                            copyString(copyStrings, key, fallback)
                        }
                    },
                    modifier = Modifier.padding(bottom = SponicaSpacing.step3),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                // The Spacer is emitted only before the second and later cards, so there are 10.dp
                // gaps between cards and none above the first.
                filteredGroups.forEachIndexed { index, group ->
                    if (index > 0) Spacer(Modifier.height(10.dp))
                    val groupLabel = copyString(copyStrings, "mobile.messages.group_chat", "Group chat")
                    // A null or blank group title falls back to the localized "Group chat" label.
                    val title = group.title?.takeIf { it.isNotBlank() } ?: groupLabel
                    // With three members and the fallback template, this yields "Group chat · 3
                    // members"; a null or empty member list yields just "Group chat".
                    val desc =
                        if (group.members.isNullOrEmpty()) groupLabel
                        else {
                            val label = copyString(copyStrings, "mobile.messages.member_count", "{count} members")
                            "$groupLabel · ${label.replace("{count}", group.members!!.size.toString())}"
                        }
                    // A group maps to an existing thread only when the summary's kind is "event"
                    // and both its event_source and event_id equal the group's source and
                    // event_id.
                    val existing =
                        conversationsState.value.firstOrNull {
                            it.kind == "event" && it.event_source == group.source && it.event_id == group.event_id
                        }
                    // The remember keys include existing, so the click lambda is rebuilt when a
                    // matching conversation appears or disappears, and a tap never passes a stale
                    // conversation id.
                    SponicaActionCard(
                        icon = Icons.Filled.Groups,
                        title = title,
                        description = desc,
                        onClick =
                            remember(onOpenThread, existing, title, group) {
                                {
                                    PerfTelemetry.beginInteraction("open_thread")
                                    // Event threads pass kind "event", the resolved title, no
                                    // other user id, and the group's source and event id.
                                    onOpenThread(
                                        existing?.conversation_id,
                                        "event",
                                        title,
                                        null,
                                        group.source,
                                        group.event_id,
                                    )
                                }
                            },
                    )
                }
                // The trailing gap is added only after cards; the empty branch gets its spacing
                // from the message's bottom padding of the same step3 size.
                Spacer(Modifier.height(SponicaSpacing.step3))
            }
            run {
                val peopleTitle =
                    copyString(
                        copyStrings,
                        "mobile.messages.section.people_from_events",
                        "People from your events",
                    )
                Text(
                    text = peopleTitle,
                    modifier = Modifier.padding(bottom = SponicaSpacing.step2),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            // The checks run in order: an active query wins first; otherwise, if any loaded member
            // has a non-blank app_user_id, the filtered list is empty for some other reason and
            // the "already chatting" message is shown; otherwise nobody is available yet.
            if (filteredMembers.isEmpty()) {
                val hasMembers = membersState.value.any { it.app_user_id.isNotBlank() }
                Text(
                    text = when {
                        recipientQuery.isNotBlank() -> {
                            run {
                                val key = "mobile.messages.no_people_search"
                                val fallback = "No people match your search."
                                copyString(copyStrings, key, fallback)
                            }
                        }
                        hasMembers -> {
                            run {
                                val key = "mobile.messages.already_chatting_with_event_people"
                                val fallback = "You're already chatting with everyone from your events."
                                copyString(copyStrings, key, fallback)
                            }
                        }
                        else -> {
                            run {
                                val key = "mobile.messages.no_people_from_events"
                                val fallback = "No people from your events are available yet."
                                copyString(copyStrings, key, fallback)
                            }
                        }
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                filteredMembers.forEachIndexed { index, m ->
                    if (index > 0) Spacer(Modifier.height(10.dp))
                    // Both the accessibility description and the card title use the member's name,
                    // falling back to the localized "A member" when the name is blank.
                    val memberContentDescription =
                        m.name.ifBlank {
                            run {
                                val key = "mobile.messages.a_member"
                                val fallback = "A member"
                                copyString(copyStrings, key, fallback)
                            }
                        }
                    val memberTitle =
                        m.name.ifBlank {
                            run {
                                val key = "mobile.messages.a_member"
                                val fallback = "A member"
                                copyString(copyStrings, key, fallback)
                            }
                        }
                    // The supporting line is built from job title, shared context, the friend flag
                    // (a null friend counts as false) and the title of an event group this member
                    // shares, looked up in the current event-group state.
                    val memberSupporting =
                        publicContext(
                            copyStrings,
                            m.job_title,
                            m.shared_context,
                            m.friend == true,
                            sharedEventTitleForMember(
                                m.app_user_id,
                                eventGroupsState.value,
                            ),
                        )
                    SponicaActionCard(
                        icon = Icons.Filled.Person,
                        title = memberTitle,
                        description = memberSupporting,
                        modifier = Modifier.semantics { contentDescription = memberContentDescription },
                        avatarUrl = m.avatar_url,
                        onClick =
                            remember(memberConvos, m, onOpenThread) {
                                {
                                    // Matches on the other participant's app_user_id, and the
                                    // first matching summary wins.
                                    val existing = memberConvos.firstOrNull { it.other.app_user_id == m.app_user_id }
                                    PerfTelemetry.beginInteraction("open_thread")
                                    // Member threads pass kind "member", the raw member name, and
                                    // the member's app user id; the event source and event id are
                                    // null.
                                    onOpenThread(existing?.conversation_id, "member", m.name, m.app_user_id, null, null)
                                }
                            },
                    )
                }
            }
        }
    }
}
