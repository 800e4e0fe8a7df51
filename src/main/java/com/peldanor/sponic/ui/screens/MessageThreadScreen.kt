/*
 * Builds one message thread: a header naming the other side, the messages as bubbles (photos,
 * invitation cards and the show-original toggle of translated text included), an inline error row
 * with a retry or a resend, and the composer. The thread is addressed by a conversation id, or,
 * before one exists, by Fern's kind, a member's app user id or an event's source and id. Every
 * thread gets its own state (keyed by those fields and the launch nonce); the typed text lives in
 * MessageDraftStore.shared, so a draft outlives leaving the thread. Loading, sending and photo
 * uploads go through loadThread, sendCurrent and pickMediaUpload.
 */
package com.peldanor.sponic.ui.screens

import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.peldanor.sponic.SponicaConfig
import com.peldanor.sponic.network.MessagingClient
import com.peldanor.sponic.ui.components.SponicaTopAppBar
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.launch

/** The app every thread of this build belongs to. */
private const val MESSAGES_APP = "spotka"

// One thread; a new conversation, kind, target or launch nonce starts it afresh.
@Composable
fun MessageThreadScreen(
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    topBarActions: SponicaTopBarActions,
    copyStrings: Map<String, String>,
    conversationId: String?,
    kind: String,
    recipientAppUserId: String?,
    title: String?,
    eventSource: String?,
    eventId: String?,
    launchNonce: String?,
    displayLanguage: String,
    onOpenInvitation: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Every remembered value inside, down to the client, the list state and each MutableState,
    // belongs to this key group. A change to any of the six values throws the group away and
    // composes a new body, so no message list, error or epoch carries over. title and
    // displayLanguage are outside the key, so changing only them keeps the current state.
    key(conversationId, kind, recipientAppUserId, eventSource, eventId, launchNonce) {
        // launchNonce is not forwarded and acts only through the key above. A new nonce with the
        // same target still forces a fresh body and a fresh initial load.
        MessageThreadBody(
            authToken, refreshAuthToken, topBarActions, copyStrings, conversationId, kind, recipientAppUserId,
            title, eventSource, eventId, displayLanguage, onOpenInvitation, onBack,
        )
    }
}

/**
 * Keeps the thread's state as separate remembered MutableStates and passes those same objects to
 * loadThread, pickMediaUpload, the error row and the composer, which read and write them in place;
 * this body recomposes on those writes. initialConversationId only seeds conversationIdState, so
 * later changes to that state never flow back to the caller.
 */
@Composable
private fun MessageThreadBody(
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    topBarActions: SponicaTopBarActions,
    copyStrings: Map<String, String>,
    initialConversationId: String?,
    kind: String,
    recipientAppUserId: String?,
    title: String?,
    eventSource: String?,
    eventId: String?,
    displayLanguage: String,
    onOpenInvitation: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Remembered inside the key group, so one client serves every request of one thread body, and
    // a new one is made whenever the thread changes.
    val client = remember { MessagingClient() }
    // Not remembered: the store is one shared object, so text written to it outlives this
    // composable and is found again under the same draft key.
    val draftStore = MessageDraftStore.shared
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val listState = rememberLazyListState()

    // Starts empty; while it stays empty and loading is true, the spinner replaces the whole list.
    val messages = remember { mutableStateOf(emptyList<MessagingClient.ThreadMessage>()) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val loadErrorRetryAvailable = remember { mutableStateOf(false) }
    // Incremented when the body leaves composition, so any value captured earlier stops matching
    // it. loadThread and pickMediaUpload get the live state, and the upload also gets the value
    // captured at pick time.
    val threadEpoch = remember { mutableStateOf(0) }
    // Starts true so the first frame shows the spinner, not the empty-thread text, before the
    // first load answers.
    val loading = remember { mutableStateOf(true) }
    val sending = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    val preserveScrollOnNextLoad = remember { mutableStateOf(false) }
    // This flag and the three pending flags below are shared by every path that loads the thread:
    // the first load here, the error row and the composer all receive the same objects.
    val threadRequestInFlight = remember { mutableStateOf(false) }
    val pendingThreadRefresh = remember { mutableStateOf(false) }
    val pendingRefreshShowsErrors = remember { mutableStateOf(false) }
    val pendingRefreshShowsSpinner = remember { mutableStateOf(false) }
    // Read and cleared by the item-count collector below, so a suppression affects at most the
    // next change of item count.
    val suppressNextAutoScroll = remember { mutableStateOf(false) }
    // A null or blank title leaves the name unknown, and the header then falls back to the Fern or
    // generic label.
    val otherName = remember { mutableStateOf(title?.takeIf { it.isNotBlank() }) }
    val otherAvatarUrl = remember { mutableStateOf<String?>(null) }
    val otherAppUserId = remember { mutableStateOf(recipientAppUserId) }
    val otherJobTitle = remember { mutableStateOf<String?>(null) }
    val otherSharedContext = remember { mutableStateOf<MessagingClient.SharedContext?>(null) }
    // A blank id counts as no conversation yet, and that also changes the draft key computed
    // below.
    val conversationIdState = remember { mutableStateOf(initialConversationId?.takeIf { it.isNotBlank() }) }
    val kindState = remember { mutableStateOf(kind) }
    val composerFocused = remember { mutableStateOf(false) }
    // Seeded with the launch token. The effect below replaces it only with a non-blank token, and
    // the refresh paths write into the same state.
    val activeToken = remember { mutableStateOf(authToken) }
    val pendingAttachment = remember { mutableStateOf<MessagingClient.UploadResponse?>(null) }
    val programmaticPin = remember { mutableStateOf(false) }
    val initialOpenSettleUntil = remember { mutableLongStateOf(0L) }

    // The draft key's account is the email, or the user name when the email is empty or
    // whitespace.
    val account = topBarActions.userEmail.ifBlank { topBarActions.userName }
    // Recomputed on every recomposition from conversationIdState and kindState, so once either
    // state changes, input below reads a different entry. When MessageDraftStore.key returns null,
    // the fallback key holds only the trimmed, lowercased account, the app and the kind, so every
    // such thread of one kind shares one draft.
    val draftKey = MessageDraftStore.key(
        SponicaConfig.SUPABASE_URL, account, MESSAGES_APP, conversationIdState.value, kindState.value,
        recipientAppUserId, eventSource, eventId,
    ) ?: MessageDraftStore.Key(SponicaConfig.SUPABASE_URL, account.trim().lowercase(), MESSAGES_APP, listOf(kindState.value))
    // Read on each recomposition, not remembered, so the composer and the error row get the text
    // stored under the key current at that recomposition.
    val input = draftStore.read(draftKey)

    // Bundles the thread's states into one loadThread call. The error row and the composer receive
    // the same states one by one instead of this function.
    fun load(isInitialLoad: Boolean) = loadThread(
        scope, conversationIdState, threadEpoch, threadRequestInFlight, pendingThreadRefresh,
        pendingRefreshShowsErrors, pendingRefreshShowsSpinner, preserveScrollOnNextLoad, loading, client,
        displayLanguage, refreshAuthToken, activeToken, messages, suppressNextAutoScroll, otherName,
        otherAvatarUrl, otherAppUserId, otherJobTitle, otherSharedContext, kindState,
        loadErrorRetryAvailable, errorText, copyStrings, isInitialLoad = isInitialLoad,
    )

    // Keyed on the parameter, so it reruns when the caller passes a new token. A null or blank one
    // is ignored, which leaves whatever activeToken already holds, for example a token written
    // after a refresh.
    LaunchedEffect(authToken) {
        if (!authToken.isNullOrBlank()) activeToken.value = authToken
    }
    // Runs once per body, so each new key group starts with exactly one load marked as initial.
    LaunchedEffect(Unit) {
        initialOpenSettleUntil.longValue = SystemClock.elapsedRealtime() + MessageThreadScrollPolicy.INITIAL_OPEN_SETTLE_MS
        load(isInitialLoad = true)
    }
    // Leaving the thread retires its epoch, so late answers write nothing.
    DisposableEffect(Unit) {
        onDispose { threadEpoch.value += 1 }
    }
    // snapshotFlow emits only when the item count differs from its last value. New messages, the
    // empty placeholder and the error row all count as items, so any of them can trigger a jump to
    // the latest item without animation.
    LaunchedEffect(listState) {
        snapshotFlow { listState.layoutInfo.totalItemsCount }.collect { count ->
            if (MessageThreadScrollPolicy.shouldAutoScrollOnListChange(suppressNextAutoScroll.value, count)) {
                pinListToLatest(listState, programmaticPin, animate = false)
            }
            // Cleared after every emission, whether or not it blocked the scroll, so one
            // suppression covers exactly one count change.
            suppressNextAutoScroll.value = false
        }
    }

    // A null uri means the picker closed without a choice, and nothing is changed.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Taken at pick time, before the coroutine starts, so the upload gets both the epoch it
        // began under and the live threadEpoch.
        val anchorEpoch = threadEpoch.value
        // Set before launching, so the composer sees the upload and the old error disappears
        // without waiting for the coroutine to be scheduled.
        uploading.value = true
        errorText.value = null
        // The scope from rememberCoroutineScope is cancelled when this body leaves composition, so
        // an upload still running when the thread closes is cancelled at its next suspension
        // point.
        scope.launch {
            // A null recipient goes in as an empty string. conversationIdState and kindState are
            // passed as states, so the upload reads and writes their current values.
            pickMediaUpload(
                anchorEpoch, draftStore, draftKey, context, uri, threadEpoch, uploading, copyStrings, errorText,
                client, MESSAGES_APP, recipientAppUserId.orEmpty(), eventSource, eventId, conversationIdState,
                kindState, refreshAuthToken, activeToken, pendingAttachment,
            )
        }
    }

    // Re-evaluated on each recomposition, so a name written into otherName replaces the Fern or
    // generic label as soon as it arrives.
    val headerName = otherName.value
        ?: if (kindState.value == "fern") copyString(copyStrings, "mobile.messages.fern_name", "Fern")
        else copyString(copyStrings, "mobile.messages.conversation", "Conversation")

    Scaffold(
        topBar = {
            SponicaTopAppBar(
                title = headerName,
                topBarActions = topBarActions,
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = copyString(copyStrings, "mobile.common.back", "Back"))
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).imePadding()) {
            ThreadHeader(headerName, otherAvatarUrl.value, kindState.value, otherJobTitle.value, otherSharedContext.value, copyStrings)
            // weight(1f) gives the list whatever height the header and the composer leave.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The spinner shows only while there is nothing else to show; a reload over
                // existing messages keeps the list on screen.
                if (loading.value && messages.value.isEmpty()) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                } else {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize().testTag(MessagesTestTags.THREAD),
                        contentPadding = PaddingValues(horizontal = SponicaSpacing.step3, vertical = SponicaSpacing.step2),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // When an error is set, the placeholder is left out and the error row
                        // stands alone.
                        if (messages.value.isEmpty() && errorText.value == null) {
                            item(key = "empty") {
                                Text(
                                    if (kindState.value == "fern") {
                                        copyString(copyStrings, "mobile.messages.fern_empty", "Ask Fern anything about your plans.")
                                    } else {
                                        copyString(copyStrings, "mobile.messages.thread_empty", "No messages yet. Say hello!")
                                    },
                                    modifier = Modifier.fillMaxWidth().padding(top = SponicaSpacing.step4).testTag(MessagesTestTags.THREAD_EMPTY),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                        // Message ids key the items, so they must be unique in the list. Stable
                        // keys keep each bubble's remembered showOriginal with its own message
                        // when the list reloads or grows.
                        items(messages.value, key = { it.id }) { message ->
                            MessageBubble(message, kindState.value, displayLanguage, copyStrings, onOpenInvitation)
                        }
                        // Placed after the messages, so the error row sits at the bottom, just
                        // above the composer.
                        errorText.value?.let { message ->
                            item(key = "error") {
                                // The call returns item content, which is then applied to this
                                // LazyItemScope with (this). It receives all the thread's states
                                // so the row's action can load again or resend from there.
                                MessageThreadItemContent(
                                    message, conversationIdState, scope, activeToken, refreshAuthToken, client,
                                    displayLanguage, messages, kindState, copyStrings, input, pendingAttachment, draftKey,
                                    MESSAGES_APP, recipientAppUserId, eventSource, eventId, loadErrorRetryAvailable,
                                    threadEpoch, threadRequestInFlight, pendingThreadRefresh, pendingRefreshShowsErrors,
                                    pendingRefreshShowsSpinner, preserveScrollOnNextLoad, loading, suppressNextAutoScroll,
                                    otherName, otherAvatarUrl, otherAppUserId, otherJobTitle, otherSharedContext, errorText,
                                    draftStore, sending, uploading,
                                )(this)
                            }
                        }
                    }
                }
            }
            // Sits outside the weighted Box, so the composer stays below the list. imePadding on
            // the column lifts both above the keyboard.
            MessageThreadComposerContent(
                uploading, pendingAttachment, copyStrings, focusManager, keyboardController, pickMedia, input,
                draftKey, draftStore, client, messages, errorText, loadErrorRetryAvailable, threadEpoch, loading,
                sending, preserveScrollOnNextLoad, threadRequestInFlight, pendingThreadRefresh,
                pendingRefreshShowsErrors, pendingRefreshShowsSpinner, suppressNextAutoScroll, otherName,
                otherAvatarUrl, otherAppUserId, otherJobTitle, otherSharedContext, conversationIdState, kindState,
                MESSAGES_APP, recipientAppUserId, eventSource, eventId, displayLanguage, composerFocused,
                refreshAuthToken, activeToken, scope,
            )
        }
    }
}

/** Name, avatar and, for a member, the public context line. */
@Composable
private fun ThreadHeader(
    name: String,
    avatarUrl: String?,
    kind: String,
    jobTitle: String?,
    sharedContext: MessagingClient.SharedContext?,
    copyStrings: Map<String, String>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = SponicaSpacing.step4, vertical = SponicaSpacing.step2),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
    ) {
        // A null or blank URL drops the avatar, and the name column moves to the start of the row.
        avatarUrl?.takeIf { it.isNotBlank() }?.let { url ->
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.widthIn(max = 40.dp).heightIn(max = 40.dp).clip(RoundedCornerShape(20.dp)),
                contentScale = ContentScale.Crop,
            )
        }
        Column {
            Text(name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Only kind "member" gets the context line; Fern and every other kind show the name
            // alone.
            if (kind == "member") {
                Text(
                    publicContext(copyStrings, jobTitle, sharedContext),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** One message: photo, text (translated or original), invitation card and time. */
@Composable
private fun MessageBubble(
    message: MessagingClient.ThreadMessage,
    kind: String,
    displayLanguage: String,
    copyStrings: Map<String, String>,
    onOpenInvitation: (String) -> Unit,
) {
    // Remembered per message id, so the toggle affects only this bubble, and it starts again at
    // the translated text when a different id is shown here.
    var showOriginal by remember(message.id) { mutableStateOf(false) }
    val fromSelf = message.from_self
    // Own messages align to the end on primaryContainer; the other side's align to the start on
    // surfaceVariant.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (fromSelf) Arrangement.End else Arrangement.Start,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (fromSelf) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant)
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .testTag(MessagesTestTags.bubble(fromSelf, kind)),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // An attachment whose URL the viewer policy rejects is not drawn at all, which leaves
            // only the text and the card.
            message.attachment?.takeIf { MessageAttachmentViewerPolicy.canOpen(it.url) }?.let { attachment ->
                AsyncImage(
                    model = attachment.url,
                    contentDescription = copyString(copyStrings, "mobile.messages.photo", "Photo"),
                    modifier = Modifier.widthIn(max = 260.dp).heightIn(max = 260.dp).clip(RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Fit,
                )
            }
            // visibleBody chooses between body and display_body from the translated flag and the
            // local toggle.
            val text = MessageTranslationDisplay.visibleBody(message.body, message.display_body, message.translated, showOriginal)
            // A blank result, such as a photo-only message, draws no text line.
            if (text.isNotBlank()) Text(text, style = MaterialTheme.typography.bodyMedium)
            message.card?.let { card ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(8.dp),
                ) {
                    Text(card.title, fontWeight = FontWeight.SemiBold)
                    // listOfNotNull drops missing fields and the filter drops blank ones, so a
                    // card with only a title shows just the title.
                    listOfNotNull(card.when_text, card.location_text, card.cost_text)
                        .filter { it.isNotBlank() }
                        .forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                    // Without a non-blank invitation id, the card has no open button.
                    card.invitation_id?.takeIf { it.isNotBlank() }?.let { id ->
                        TextButton(onClick = { onOpenInvitation(id) }) {
                            Text(copyString(copyStrings, "mobile.messages.open_invitation", "Open invitation"))
                        }
                    }
                }
            }
            // The toggle appears only when canShowOriginal allows it for this message. Flipping it
            // changes only local state and sends nothing.
            if (MessageTranslationDisplay.canShowOriginal(message.translated, message.body, message.display_body)) {
                TextButton(onClick = { showOriginal = !showOriginal }) {
                    Text(
                        if (showOriginal) {
                            copyString(copyStrings, "mobile.messages.show_translation", "Show translation")
                        } else {
                            // A non-blank flag is joined to the label with a space; without one,
                            // the label stands alone.
                            listOfNotNull(message.original_language_flag?.takeIf { it.isNotBlank() }, copyString(copyStrings, "mobile.messages.show_original", "Show original"))
                                .joinToString(" ")
                        },
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // When the label comes back blank, the time line is left out.
            conversationRowTimestampLabel(message.created_at, displayLanguage).takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

// ---- Labels and icons of the composer and the error row ----

@Composable
internal fun retryButtonLabel(copyStrings: Map<String, String>) {
    Text(copyString(copyStrings, "mobile.messages.retry", "Try again"))
}

@Composable
internal fun sendButtonLabel(copyStrings: Map<String, String>) {
    Text(copyString(copyStrings, "mobile.messages.send_again", "Send again"))
}

@Composable
internal fun RemoveAttachmentIcon(copyStrings: Map<String, String>) {
    Icon(Icons.Filled.Close, contentDescription = copyString(copyStrings, "mobile.messages.remove_photo", "Remove photo"))
}

@Composable
internal fun PickMediaIcon(copyStrings: Map<String, String>) {
    Icon(Icons.Filled.AddPhotoAlternate, contentDescription = copyString(copyStrings, "mobile.messages.attach_photo", "Add a photo"))
}

/**
 * canSend picks only the tint here; whether a tap sends is decided where the icon is placed.
 */
@Composable
internal fun SendIcon(canSend: Boolean, copyStrings: Map<String, String>) {
    Icon(
        Icons.AutoMirrored.Filled.Send,
        contentDescription = copyString(copyStrings, "mobile.messages.send", "Send"),
        tint = if (canSend) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
internal fun MessageInputPlaceholder(copyStrings: Map<String, String>) {
    Text(copyString(copyStrings, "mobile.messages.input_placeholder", "Write a message"))
}
