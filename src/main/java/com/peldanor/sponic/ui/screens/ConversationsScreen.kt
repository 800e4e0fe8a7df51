/*
 * Builds the messages inbox screen. A launched effect loads the conversation list and then the
 * member connections through MessagingClient, retrying each call once with a refreshed token on an
 * auth failure, and writes the results into remembered state. From that state the composable
 * derives the host thread, the listed event and member threads, and the new-message targets that
 * have no thread yet, all filtered by a free-text recipient search. The helpers at file level
 * shape row text: previews, public context captions, unread badges and localized timestamps, the
 * last backed by a per-language formatter cache shared across calls.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldanor.sponic.analytics.PerfTelemetry
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.MessagingClient
import com.peldanor.sponic.ui.components.SectionGroup
import com.peldanor.sponic.ui.components.SponicaErrorRetry
import com.peldanor.sponic.ui.components.SponicaTopAppBar
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicaSpacing

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Cache of timestamp formatters keyed by language tag, filled lazily by
 * conversationRowTimestampLabel. Entries are never removed, so it holds one formatter for every
 * language tag ever requested. Each formatter also keeps the system zone it was built with.
 */
private val conversationRowTimestampFormatters = mutableMapOf<String, DateTimeFormatter>()

// Inbox screen; [reloadToken] changes re-run the load.
@Composable
fun ConversationsScreen(
    authToken: String?,
    app: String,
    topBarActions: SponicaTopBarActions,
    refreshAuthToken: suspend () -> String? = { null },
    reloadToken: Int = 0,
    onOpenThread: (conversationId: String?, kind: String, title: String?, otherAppUserId: String?, eventSource: String?, eventId: String?) -> Unit,
    onSignInRequired: () -> Unit,
    onBack: () -> Unit,
    showBackNavigation: Boolean = true,
) {
    // Remembered without keys, so one client instance serves every reload for the life of this
    // composition.
    val client = remember { MessagingClient() }
    rememberCoroutineScope()
    val copyStrings = topBarActions.copyStrings
    val displayLanguage = topBarActions.language.code
    // Keyed on authToken, so a new token from the caller resets it. callWithRefresh overwrites it
    // with refreshed tokens so that later calls reuse them.
    var activeToken by remember(authToken) { mutableStateOf(authToken) }
    var conversations by remember { mutableStateOf<List<MessagingClient.ConversationSummary>>(emptyList()) }
    var members by remember { mutableStateOf<List<MessagingClient.Member>>(emptyList()) }
    var eventGroups by remember { mutableStateOf<List<MessagingClient.EventGroup>>(emptyList()) }
    // Starts true so the first frame shows the spinner rather than empty sections before the
    // effect has run.
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var fernChatAvatarUrl by remember { mutableStateOf<String?>(null) }
    // Bumped to re-run the load.
    var reloadKey by remember { mutableStateOf(0) }
    // Raw text of the recipient search field; it is trimmed and lowercased into recipientQuery
    // below.
    var recipientSearch by remember { mutableStateOf("") }

    // Retries an authed call once with a refreshed token on an auth failure.
    // Every other error surfaces unchanged.
    suspend fun <T> callWithRefresh(
        call: suspend (token: String) -> MessagingClient.Result<T>,
    ): MessagingClient.Result<T> {
        // Reads the token at call time, so a token refreshed during the inbox call is used
        // directly by the connections call in the same load.
        val initial = activeToken
        if (initial.isNullOrBlank()) {
            // A missing token returns a synthetic 401 without calling the server or attempting a
            // refresh.
            return MessagingClient.Result.Error(statusCode = 401, errorCode = "missing_token", message = null)
        }
        val first = call(initial)
        // Success and non-auth errors pass straight through; only errors matching isAuthError go
        // on to the refresh.
        if (first !is MessagingClient.Result.Error || !first.isAuthError()) return first
        // Auth failure: fetch a fresh token and retry once.
        val refreshed = refreshAuthToken()
        // If no fresh token is available, the original auth error is returned.
        if (refreshed.isNullOrBlank()) return first
        // Stored so the connections call that follows in the same load starts from the refreshed
        // token; the next load resets it to authToken.
        activeToken = refreshed
        // The retry's result is returned as is, so a second auth failure is not retried.
        return call(refreshed)
    }

    // Re-runs whenever the token, display language, retry counter, caller's reloadToken or the top
    // bar's unread count changes. A key change cancels any load still running and starts a new
    // one.
    LaunchedEffect(authToken, displayLanguage, reloadKey, reloadToken, topBarActions.unreadCount) {
        activeToken = authToken
        // Signed out: stops the spinner and clears the error without fetching, while lists from an
        // earlier load stay in state.
        if (authToken.isNullOrBlank()) {
            loading = false
            loadError = null
            return@LaunchedEffect
        }
        loading = true
        loadError = null
        // The screen trace spans both fetches and is stopped with an error flag if either of them
        // failed.
        val screenTrace = PerfTelemetry.start("screen", "screen:messages")
        var screenFailed = false

        // inboxFailed tracks only the conversation list, while screenFailed is set by either
        // request.
        var inboxFailed = false
        val listLoadTrace = PerfTelemetry.start("fetch", "fetch:messages-list")
        when (val result = callWithRefresh { token ->
            client.listConversations(token, app, displayLanguage)
        }) {
            is MessagingClient.Result.Ok -> {
                // A null list from the server becomes empty. On error this branch is skipped, so
                // the previous conversations are kept.
                conversations = result.data.conversations ?: emptyList()
                fernChatAvatarUrl = result.data.fern_avatar_url
            }
            is MessagingClient.Result.Error -> {
                inboxFailed = true
                screenFailed = true
            }
        }
        listLoadTrace.stop()

        val connectionsLoadTrace = PerfTelemetry.start("fetch", "fetch:messages-connections")
        when (val result = callWithRefresh { token ->
            client.connections(token, app)
        }) {
            is MessagingClient.Result.Ok -> {
                // As with the inbox, null lists become empty and a failed call leaves the earlier
                // members and groups in place.
                members = result.data.members ?: emptyList()
                eventGroups = result.data.groups ?: emptyList()
            }
            is MessagingClient.Result.Error -> {
                screenFailed = true
            }
        }
        connectionsLoadTrace.stop()
        // The banner shows when the inbox failed with no conversations to display, or when any
        // request failed and all three lists are empty. For example, a failed connections call
        // with 3 conversations loaded shows no banner, while a failed inbox with no earlier
        // conversations shows it even if members loaded.
        if ((inboxFailed && conversations.isEmpty()) ||
            (screenFailed && conversations.isEmpty() && members.isEmpty() && eventGroups.isEmpty())
        ) {
            loadError = copyStringOrDefault(copyStrings, "mobile.messages.load_failed", "Couldn't load your messages right now.")
        }

        loading = false
        screenTrace.stop(if (screenFailed) mapOf("error" to true) else null)
    }

    // Only the first host-kind conversation is used, and it is shown even when it has no messages.
    val fernConvo = conversations.firstOrNull { it.kind == "fern" }
    // Event and member threads are listed only once they have a message, a timestamp or unread
    // messages.
    val eventConvos = conversations.filter { it.kind == "event" && it.isListedInbox() }
    val memberConvos = conversations.filter { it.kind == "member" && it.isListedInbox() }
    val listedInboxConvos = eventConvos + memberConvos
    // Holds only listed member threads, so a member whose thread is still empty stays offered as a
    // new-message target.
    val existingMemberThreadIds = memberConvos.mapNotNull { it.other.app_user_id }.toSet()
    // Event threads are keyed as source:event_id. A thread missing either part gets no key and
    // never hides a group.
    val existingEventThreadKeys = eventConvos
        .mapNotNull { conversation ->
            val source = conversation.event_source?.takeIf { it.isNotBlank() }
            val eventId = conversation.event_id?.takeIf { it.isNotBlank() }
            if (source != null && eventId != null) "$source:$eventId" else null
        }.toSet()
    // Members without a listed thread, reduced to one entry per app_user_id with the first
    // occurrence kept.
    val newMessageTargets = members
        .filterNot { existingMemberThreadIds.contains(it.app_user_id) }
        .distinctBy { it.app_user_id }
    // Keeps groups with a non-blank source and event_id whose source:event_id key has no listed
    // thread. For example, source "s" with event_id "7" is hidden when an event thread keyed "s:7"
    // exists.
    val availableEventTargets = eventGroups
        .filter { group ->
            val source = group.source.takeIf { it.isNotBlank() }
            val eventId = group.event_id.takeIf { it.isNotBlank() }
            source != null && eventId != null && !existingEventThreadKeys.contains("$source:$eventId")
        }
        .distinctBy { "${it.source}:${it.event_id}" }
    val recipientQuery = recipientSearch.trim().lowercase()
    // Empty search shows connections without an inbox thread; once the user
    // types, search all members.
    val memberTargetPool = if (recipientQuery.isBlank()) newMessageTargets else members.distinctBy { it.app_user_id }
    // Event targets never widen with a search: they always exclude threaded groups. Each matches
    // on its title or on any member's name.
    val filteredEventTargets = availableEventTargets.filter { group ->
        matchesRecipientSearch(
            recipientQuery,
            listOf(group.title) + (group.members ?: emptyList()).map { it.name },
        )
    }
    // A member matches on name, job title, shared-context label, or the title of the first titled
    // event group that includes them.
    val filteredMemberTargets = memberTargetPool.filter { member ->
        matchesRecipientSearch(
            recipientQuery,
            listOf(
                member.name,
                member.job_title,
                member.shared_context?.label,
                sharedEventTitleForMember(member.app_user_id, eventGroups),
            ),
        )
    }

    Scaffold(
        topBar = {
            SponicaTopAppBar(
                title = copyStringOrDefault(copyStrings, "mobile.messages.title", "Messages"),
                topBarActions = topBarActions,
                navigationIcon = if (showBackNavigation) {
                    conversationsBackNavigation(onBack, copyStrings)
                } else {
                    null
                },
            )
        },
    ) { padding ->
        val resolvedPadding = padding
        // The spinner replaces the content only while nothing has been loaded yet. A reload with
        // data present keeps the lists on screen.
        if (loading && conversations.isEmpty() && members.isEmpty() && eventGroups.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(resolvedPadding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Ends this content lambda early, so the column below is not composed while the
            // spinner shows.
            return@Scaffold
        }
        // Padding is applied inside verticalScroll, so the scaffold insets and the 20 dp margin
        // scroll along with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(resolvedPadding)
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Retry bumps reloadKey, one of the launched effect's keys, which re-runs the whole
            // load.
            loadError?.let { msg ->
                SponicaErrorRetry(
                    message = msg,
                    retryLabel = copyStringOrDefault(copyStrings, "mobile.messages.retry", "Try again"),
                    onRetry = { reloadKey += 1 },
                    modifier = Modifier.padding(bottom = SponicaSpacing.step4),
                )
            }
            // The host section is always shown, receiving null when no host conversation was
            // loaded.
            SectionGroup(copyStringOrDefault(copyStrings, "mobile.messages.section.fern", "Your AI host")) {
                fernHostSection(
                    fern = fernConvo,
                    language = displayLanguage,
                    fernChatAvatarUrl = fernChatAvatarUrl,
                    copyStrings = copyStrings,
                    onOpenThread = onOpenThread,
                )
            }
            Spacer(Modifier.height(20.dp))
            // The conversations section is left out entirely when there are no listed event or
            // member threads.
            if (listedInboxConvos.isNotEmpty()) {
                SectionGroup(copyStringOrDefault(copyStrings, "mobile.messages.section.conversations", "Conversations")) {
                    conversationListSection(
                        conversations = listedInboxConvos,
                        language = displayLanguage,
                        copyStrings = copyStrings,
                        onOpenThread = onOpenThread,
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
            SectionGroup(copyStringOrDefault(copyStrings, "mobile.messages.section.new_message", "New message")) {
                // Receives the filtered targets alongside the unfiltered lists; isSearchingFurther
                // turns true once the query has non-blank text.
                newMessageSection(
                    eventTargets = filteredEventTargets,
                    memberTargets = filteredMemberTargets,
                    recipientSearch = recipientSearch,
                    onRecipientSearchChange = { recipientSearch = it },
                    isSearchingFurther = recipientQuery.isNotBlank(),
                    copyStrings = copyStrings,
                    onOpenThread = onOpenThread,
                    conversations = conversations,
                    messagingMembers = members,
                    memberConversations = memberConvos,
                    messagingEventGroups = eventGroups,
                )
            }
        }
    }
}

/**
 * All screen copy goes through copyText, passing the English text as the fallback.
 */
private fun copyStringOrDefault(copyStrings: Map<String, String>, key: String, fallback: String): String =
    copyText(copyStrings, key, fallback = fallback)

/**
 * An error counts as an auth failure on status 401 or on either token error code, whatever its
 * status. The synthetic missing_token error also carries 401.
 */
private fun MessagingClient.Result.Error.isAuthError(): Boolean =
    statusCode == 401 || errorCode == "invalid_google_token" || errorCode == "invalid_token"

// Localized openings of invite system lines.
private val FERN_INVITE_MARKERS = listOf(
    " invited you to \"",
    " invited you to co-host \"",
    " zaprasza Ci\u0119 na \"",
    " zaprasza Ci\u0119 do wsp\u00f3\u0142organizacji \"",
    " \u0437\u0430\u043f\u0440\u043e\u0448\u0443\u0454 \u0432\u0430\u0441 \u043d\u0430 \"",
    " \u0437\u0430\u043f\u0440\u043e\u0448\u0443\u0454 \u0432\u0430\u0441 \u0441\u043f\u0456\u0432\u043e\u0440\u0433\u0430\u043d\u0456\u0437\u0443\u0432\u0430\u0442\u0438 \"",
    " \u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0430\u0435\u0442 \u0432\u0430\u0441 \u043d\u0430 \"",
    " \u043f\u0440\u0438\u0433\u043b\u0430\u0448\u0430\u0435\u0442 \u0432\u0430\u0441 \u0441\u0442\u0430\u0442\u044c \u0441\u043e\u043e\u0440\u0433\u0430\u043d\u0438\u0437\u0430\u0442\u043e\u0440\u043e\u043c \"",
    " \u0437\u0430\u043f\u0440\u0430\u0448\u0430\u0435 \u0432\u0430\u0441 \u043d\u0430 \"",
    " \u0437\u0430\u043f\u0440\u0430\u0448\u0430\u0435 \u0432\u0430\u0441 \u0440\u0430\u0437\u0430\u043c \u0430\u0440\u0433\u0430\u043d\u0456\u0437\u0430\u0432\u0430\u0446\u044c \"",
)

/**
 * A null message or a null body never counts as an invite.
 */
private fun isInviteLastMessage(last: MessagingClient.LastMessage?): Boolean {
    val body = last?.body ?: return false
    return FERN_INVITE_MARKERS.any { body.contains(it) }
}

/**
 * Any one of a last message, a last-message time or a positive unread count makes a thread listed.
 */
private fun MessagingClient.ConversationSummary.isListedInbox(): Boolean =
    last_message != null || last_message_at != null || unread_count > 0

/**
 * A blank query matches everything. Otherwise the query, already trimmed and lowercased by the
 * caller, must be a substring of some lowercased value, with nulls treated as empty; for example,
 * "ann" matches the name "Joanna".
 */
private fun matchesRecipientSearch(recipientQuery: String, values: List<String?>): Boolean {
    if (recipientQuery.isBlank()) return true
    return values.any { it.orEmpty().lowercase().contains(recipientQuery) }
}

// Row preview text: invites collapse to "Invitation", event rows are prefixed
// with the sender's name, and a blank body falls back to [defaultVal].
internal fun previewOrDefault(
    copyStrings: Map<String, String>,
    c: MessagingClient.ConversationSummary,
    defaultVal: String,
): String {
    val last = c.last_message
    // Invite detection runs before the blank check, so an invite body always shows the invitation
    // label.
    if (isInviteLastMessage(last)) {
        return copyStringOrDefault(copyStrings, "mobile.messages.invite_label", "Invitation")
    }
    val body = last?.body?.takeIf { it.isNotBlank() }
    if (last == null || body == null) return defaultVal
    // Only event rows get a sender prefix, and only for a non-blank sender name. For example,
    // sender "Ana" with body "Hi" gives "Ana: Hi".
    val prefix = if (c.kind == "event") {
        last.sender_name?.takeIf { it.isNotBlank() }?.let { "$it: " }.orEmpty()
    } else {
        ""
    }
    // Translated rows are prefixed with the original language's flag.
    if (last.translated) {
        // Returns from previewOrDefault inside the let. With flag F the row reads "F Ana: Hi",
        // while a blank or missing flag falls through to the unflagged text.
        last.original_language_flag?.takeIf { it.isNotBlank() }?.let { return "$it $prefix$body" }
    }
    return "$prefix$body"
}

// "{professional role} · {shared gathering}" with context-aware fallbacks — a
// member may have only a job title, only a shared gathering, or nothing public.
internal fun publicContext(
    copyStrings: Map<String, String>,
    jobTitle: String?,
    sharedContext: MessagingClient.SharedContext?,
    isFriend: Boolean = false,
    sharedEventTitle: String? = null,
): String {
    val role = jobTitle?.takeIf { it.isNotBlank() }
    // Parts are collected in the order role, friend, gathering and joined with a middle dot. With
    // the default copy, "Chef", a friend, and gathering "Picnic" give "Chef · Friend · Met at
    // Picnic", and no parts at all give the member fallback.
    val parts = mutableListOf<String>()
    if (role != null) parts += role
    if (isFriend) parts += copyStringOrDefault(copyStrings, "mobile.messages.friend", "Friend")
    gatheringLabelForPeopleRow(sharedContext?.label, sharedEventTitle)?.let {
        parts += copyStringOrDefault(copyStrings, "mobile.messages.met_at", "Met at {gathering}").replace("{gathering}", it)
    }
    return parts.joinToString(" \u00b7 ").ifBlank { copyStringOrDefault(copyStrings, "mobile.messages.a_member", "A member") }
}

private fun unreadBadgeLabel(count: Int): String? {
    // Negative counts clamp to zero, and zero means no badge. Counts above 99 are capped, so 150
    // shows "99+".
    val normalized = count.coerceAtLeast(0)
    if (normalized <= 0) return null
    return if (normalized > 99) "99+" else normalized.toString()
}

@Composable
private fun UnreadCountBadge(count: Int, copyStrings: Map<String, String>) {
    val label = unreadBadgeLabel(count) ?: return
    // The screen reader hears the exact count even when the visible label is capped, for example
    // "150 new" for a badge showing 99+.
    val screenReaderLabel = copyStringOrDefault(copyStrings, "mobile.messages.unread_prefix", "{count} new")
        .replace("{count}", count.coerceAtLeast(0).toString())

    Text(
        text = label,
        color = MaterialTheme.colorScheme.onError,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
            .background(MaterialTheme.colorScheme.error, RoundedCornerShape(50))
            .padding(horizontal = 6.dp, vertical = 2.dp)
            .semantics(mergeDescendants = false) {
                contentDescription = screenReaderLabel
            },
    )
}

@Composable
internal fun ConversationRowTrailing(
    timestamp: String,
    rowUnread: Int,
    copyStrings: Map<String, String>,
) {
    // Renders nothing when there is neither a timestamp nor an unread count, so such rows get no
    // empty trailing column.
    if (timestamp.isBlank() && rowUnread <= 0) return
    Column(horizontalAlignment = Alignment.End) {
        if (timestamp.isNotBlank()) {
            Text(
                timestamp,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (rowUnread > 0) {
            UnreadCountBadge(count = rowUnread, copyStrings = copyStrings)
        }
    }
}

// Prefers the shared-context label and falls back to the shared event title;
// blank values count as missing.
internal fun gatheringLabelForPeopleRow(
    sharedContextLabel: String?,
    sharedEventTitle: String?,
): String? {
    // Returns trimmed values, so surrounding whitespace never reaches the caption.
    val contextLabel = sharedContextLabel?.trim()?.takeIf { it.isNotBlank() }
    if (contextLabel != null) return contextLabel
    return sharedEventTitle?.trim()?.takeIf { it.isNotBlank() }
}

internal fun sharedEventTitleForMember(
    memberId: String,
    eventGroups: List<MessagingClient.EventGroup>,
): String? {
    // A blank id returns null at once, so it never matches group members whose id is also blank.
    if (memberId.isBlank()) return null
    // Only the first group in list order that has a title and contains the member is used.
    return eventGroups.firstOrNull { group ->
        !group.title.isNullOrBlank() && (group.members ?: emptyList()).any { it.app_user_id == memberId }
    }?.title
}

internal fun conversationRowTimestampLabel(
    value: String?,
    languageCode: String = Locale.getDefault().toLanguageTag(),
): String {
    // Blank or unparseable input gives an empty string, which ConversationRowTrailing treats as
    // having no timestamp.
    if (value.isNullOrBlank()) return ""
    // Parses as an instant first, then falls back to an offset date-time such as one ending in
    // +02:00.
    val instant = runCatching { Instant.parse(value) }
        .recoverCatching { OffsetDateTime.parse(value).toInstant() }
        .getOrNull() ?: return ""
    // Builds one formatter per language tag, with a medium date and short time; the current device
    // zone is applied at each call.
    val formatter = conversationRowTimestampFormatters.getOrPut(languageCode) {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(Locale.forLanguageTag(languageCode))
            .withZone(ZoneId.systemDefault())
    }
    return formatter.withZone(ZoneId.systemDefault()).format(instant)
}
