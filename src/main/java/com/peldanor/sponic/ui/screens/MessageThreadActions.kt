/*
 * The message thread's actions, shared by the screen, its composer and its inline error row.
 * loadThread reads the latest page of the open thread and merges it with the optimistic sends still
 * on screen; a load asked for while another runs is folded into one follow-up load. sendCurrent
 * posts the composer's text and pending photo: it shows the message at once under a "local-" id,
 * keeps the draft hidden while the send runs, adopts the conversation a first message creates and
 * reloads the thread quietly afterwards. Both report only through the caller's state holders and
 * drop results that land after the thread epoch moved on. callWithRefresh retries a messaging call
 * once with a refreshed token.
 */
package com.peldanor.sponic.ui.screens

import android.os.SystemClock
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.network.MessagingClient
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Loads the open thread. Fern's thread is read by its virtual id "fern" until it has a conversation
 * id; a member or event thread without one has nothing to read yet. [isInitialLoad] shows the
 * spinner; [showErrors] decides whether a failure reaches the error row (with a retry).
 */
@Suppress("LongParameterList")
internal fun loadThread(
    scope: CoroutineScope,
    conversationId: MutableState<String?>,
    threadEpoch: MutableState<Int>,
    threadRequestInFlight: MutableState<Boolean>,
    pendingThreadRefresh: MutableState<Boolean>,
    pendingRefreshShowsErrors: MutableState<Boolean>,
    pendingRefreshShowsSpinner: MutableState<Boolean>,
    preserveScrollOnNextLoad: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    client: MessagingClient,
    displayLanguage: String,
    refreshAuthToken: suspend () -> String?,
    activeToken: MutableState<String?>,
    messagesState: MutableState<List<MessagingClient.ThreadMessage>>,
    suppressNextAutoScroll: MutableState<Boolean>,
    otherNameState: MutableState<String?>,
    otherAvatarUrlState: MutableState<String?>,
    otherAppUserIdState: MutableState<String?>,
    otherJobTitleState: MutableState<String?>,
    otherSharedContextState: MutableState<MessagingClient.SharedContext?>,
    kindState: MutableState<String>,
    loadErrorRetryAvailableState: MutableState<Boolean>,
    errorTextState: MutableState<String?>,
    copyStrings: Map<String, String>,
    isInitialLoad: Boolean = false,
    showErrors: Boolean = true,
) {
    val cid = conversationId.value?.takeIf { it.isNotBlank() }
        ?: "fern".takeIf { kindState.value == "fern" }
    if (cid == null) {
        loadingState.value = false
        return
    }
    // One request at a time: a second ask becomes a single follow-up that keeps the louder options.
    if (threadRequestInFlight.value) {
        pendingThreadRefresh.value = true
        pendingRefreshShowsErrors.value = pendingRefreshShowsErrors.value || showErrors
        pendingRefreshShowsSpinner.value = pendingRefreshShowsSpinner.value || isInitialLoad
        return
    }
    val epoch = threadEpoch.value
    threadRequestInFlight.value = true
    if (isInitialLoad) loadingState.value = true
    scope.launch {
        val result = callWithRefresh(refreshAuthToken, activeToken) { token ->
            fetchThread(client, token, cid, displayLanguage)
        }
        // The thread was left meanwhile: nothing here belongs to what is on screen now.
        if (epoch != threadEpoch.value) return@launch
        threadRequestInFlight.value = false
        loadingState.value = false
        when (result) {
            is MessagingClient.Result.Ok -> {
                val data = result.data
                data.kind.takeIf { it.isNotBlank() }?.let { kindState.value = it }
                data.other.name.takeIf { it.isNotBlank() }?.let { otherNameState.value = it }
                otherAvatarUrlState.value = data.other.avatar_url
                otherAppUserIdState.value = data.other.app_user_id
                otherJobTitleState.value = data.other.job_title
                otherSharedContextState.value = data.other.shared_context
                suppressNextAutoScroll.value = preserveScrollOnNextLoad.value
                preserveScrollOnNextLoad.value = false
                messagesState.value = MessageThreadOptimisticMerge.merge(data.messages.orEmpty(), messagesState.value)
                // A load error on screen is answered by this load; a send error stays.
                if (loadErrorRetryAvailableState.value) {
                    loadErrorRetryAvailableState.value = false
                    errorTextState.value = null
                }
            }
            is MessagingClient.Result.Error -> if (showErrors) {
                errorTextState.value = threadLoadErrorText(result, copyStrings)
                loadErrorRetryAvailableState.value = true
            }
        }
        if (pendingThreadRefresh.value) {
            val errors = pendingRefreshShowsErrors.value
            val spinner = pendingRefreshShowsSpinner.value
            pendingThreadRefresh.value = false
            pendingRefreshShowsErrors.value = false
            pendingRefreshShowsSpinner.value = false
            loadThread(
                scope, conversationId, threadEpoch, threadRequestInFlight, pendingThreadRefresh,
                pendingRefreshShowsErrors, pendingRefreshShowsSpinner, preserveScrollOnNextLoad, loadingState,
                client, displayLanguage, refreshAuthToken, activeToken, messagesState, suppressNextAutoScroll,
                otherNameState, otherAvatarUrlState, otherAppUserIdState, otherJobTitleState,
                otherSharedContextState, kindState, loadErrorRetryAvailableState, errorTextState, copyStrings,
                isInitialLoad = spinner, showErrors = errors,
            )
        }
    }
}

/**
 * Sends [text] (trimmed) and the pending photo to the open thread. Nothing happens while a send or
 * an upload runs, or when there is neither text nor photo. On failure the optimistic message is
 * taken back and the draft and photo are restored.
 */
@Suppress("LongParameterList")
internal fun sendCurrent(
    text: String,
    draftKey: MessageDraftStore.Key?,
    draftStore: MessageDraftStore,
    scope: CoroutineScope,
    pendingAttachmentState: MutableState<MessagingClient.UploadResponse?>,
    sendingState: MutableState<Boolean>,
    uploadingState: MutableState<Boolean>,
    messagesState: MutableState<List<MessagingClient.ThreadMessage>>,
    errorTextState: MutableState<String?>,
    loadErrorRetryAvailableState: MutableState<Boolean>,
    threadEpochState: MutableState<Int>,
    client: MessagingClient,
    displayLanguage: String,
    app: String,
    recipientAppUserId: String?,
    eventSource: String?,
    eventId: String?,
    conversationIdState: MutableState<String?>,
    kindState: MutableState<String>,
    refreshAuthToken: suspend () -> String?,
    activeTokenState: MutableState<String?>,
    copyStrings: Map<String, String>,
    threadRequestInFlightState: MutableState<Boolean>,
    pendingThreadRefreshState: MutableState<Boolean>,
    pendingRefreshShowsErrorsState: MutableState<Boolean>,
    pendingRefreshShowsSpinnerState: MutableState<Boolean>,
    preserveScrollOnNextLoadState: MutableState<Boolean>,
    loadingState: MutableState<Boolean>,
    suppressNextAutoScrollState: MutableState<Boolean>,
    otherNameState: MutableState<String?>,
    otherAvatarUrlState: MutableState<String?>,
    otherAppUserIdState: MutableState<String?>,
    otherJobTitleState: MutableState<String?>,
    otherSharedContextState: MutableState<MessagingClient.SharedContext?>,
) {
    val body = text.trim()
    val attachment = pendingAttachmentState.value
    if ((body.isEmpty() && attachment == null) || sendingState.value || uploadingState.value) return
    val epoch = threadEpochState.value
    sendingState.value = true
    errorTextState.value = null
    loadErrorRetryAvailableState.value = false
    val pending = draftStore.beginSend(draftKey, text)
    val localId = "local-${UUID.randomUUID()}"
    messagesState.value = messagesState.value + MessagingClient.ThreadMessage(
        id = localId,
        body = body,
        display_body = body,
        created_at = Instant.now().toString(),
        from_self = true,
        read = true,
        attachment = attachment?.let { MessagingClient.Attachment(it.url, it.mime_type, it.width, it.height) },
    )
    pendingAttachmentState.value = null
    scope.launch {
        val result = callWithRefresh(refreshAuthToken, activeTokenState) { token ->
            sendCurrentResult(
                token, client, body, attachment?.attachment_id?.takeIf { it.isNotBlank() }, displayLanguage, app,
                recipientAppUserId, eventSource, eventId, conversationIdState, kindState,
            )
        }
        draftStore.finishSend(pending, success = result is MessagingClient.Result.Ok)
        if (epoch != threadEpochState.value) return@launch
        sendingState.value = false
        when (result) {
            is MessagingClient.Result.Ok -> {
                val data = result.data
                // The first message to a member or an event makes the conversation; keep using it.
                // Fern's thread stays addressed by kind.
                if (conversationIdState.value == null && kindState.value != "fern" && data.conversation_id.isNotBlank()) {
                    conversationIdState.value = data.conversation_id
                }
                val sent = data.message
                val stored = MessagingClient.ThreadMessage(
                    id = sent.id,
                    body = sent.body,
                    display_body = sent.display_body,
                    original_language = sent.original_language,
                    original_language_flag = sent.original_language_flag,
                    translated = sent.translated,
                    created_at = sent.created_at,
                    from_self = sent.from_self,
                    read = true,
                    attachment = sent.attachment,
                )
                messagesState.value = messagesState.value.map { if (it.id == localId) stored else it } +
                    listOfNotNull(data.fern_reply)
                if (!data.fern_error.isNullOrBlank()) {
                    errorTextState.value = copyString(copyStrings, "mobile.messages.fern_error", "Fern couldn't answer just now. Try again in a moment.")
                }
                loadThread(
                    scope, conversationIdState, threadEpochState, threadRequestInFlightState, pendingThreadRefreshState,
                    pendingRefreshShowsErrorsState, pendingRefreshShowsSpinnerState, preserveScrollOnNextLoadState,
                    loadingState, client, displayLanguage, refreshAuthToken, activeTokenState, messagesState,
                    suppressNextAutoScrollState, otherNameState, otherAvatarUrlState, otherAppUserIdState,
                    otherJobTitleState, otherSharedContextState, kindState, loadErrorRetryAvailableState,
                    errorTextState, copyStrings, isInitialLoad = false, showErrors = false,
                )
            }
            is MessagingClient.Result.Error -> {
                messagesState.value = messagesState.value.filterNot { it.id == localId }
                if (pendingAttachmentState.value == null) pendingAttachmentState.value = attachment
                errorTextState.value = sendErrorText(result, copyStrings)
            }
        }
    }
}

/**
 * Runs [call] with the token in [activeToken]; on a 401 or a token error code it asks
 * [refreshAuthToken] for a fresh token, keeps it in [activeToken] and runs the call once more.
 * A missing token answers 401 without a request.
 */
internal suspend fun <T> callWithRefresh(
    refreshAuthToken: suspend () -> String?,
    activeToken: MutableState<String?>,
    call: suspend (String) -> MessagingClient.Result<T>,
): MessagingClient.Result<T> {
    val token = activeToken.value?.takeIf { it.isNotBlank() }
        ?: return MessagingClient.Result.Error(401, "missing_token", null)
    val first = call(token)
    val authFailed = first is MessagingClient.Result.Error &&
        (first.statusCode == 401 || first.errorCode == "invalid_token" || first.errorCode == "invalid_google_token")
    if (!authFailed) return first
    val refreshed = refreshAuthToken()?.takeIf { it.isNotBlank() } ?: return first
    activeToken.value = refreshed
    return call(refreshed)
}

private fun threadLoadErrorText(error: MessagingClient.Result.Error, copyStrings: Map<String, String>): String =
    when {
        error.statusCode == 401 -> copyString(copyStrings, "mobile.messages.sign_in_required", "Sign in again to keep messaging.")
        error.statusCode == 403 || error.statusCode == 404 ->
            copyString(copyStrings, "mobile.messages.thread_unavailable", "This conversation is no longer available.")
        else -> copyString(copyStrings, "mobile.messages.thread_load_failed", "Couldn't load this conversation.")
    }

private fun sendErrorText(error: MessagingClient.Result.Error, copyStrings: Map<String, String>): String =
    when {
        error.statusCode == 401 -> copyString(copyStrings, "mobile.messages.sign_in_required", "Sign in again to keep messaging.")
        error.statusCode == -1 -> copyString(copyStrings, "mobile.messages.send_offline", "Couldn't send. Check your connection and try again.")
        else -> copyString(copyStrings, "mobile.messages.send_failed", "Couldn't send your message. Try again.")
    }

// ---- Scroll pinning: the pieces the thread list's collectors share ----

/** Whether the newest message's bottom is on screen or just below it. */
internal fun listIsNearBottom(listState: LazyListState): Boolean {
    val info = listState.layoutInfo
    val last = info.visibleItemsInfo.lastOrNull()
    return MessageThreadScrollPolicy.isNearBottom(
        totalItems = info.totalItemsCount,
        lastVisibleIndex = last?.index ?: -1,
        lastVisibleOffset = last?.offset ?: 0,
        lastVisibleSize = last?.size ?: 0,
        viewportEndOffset = info.viewportEndOffset,
    )
}

/** Whether the settle window after opening the thread is still running. */
internal fun isSettleActive(initialOpenSettleUntil: MutableLongState): Boolean =
    MessageThreadScrollPolicy.isSettleActive(initialOpenSettleUntil.longValue, SystemClock.elapsedRealtime())

/**
 * Scrolls so the newest message's bottom meets the viewport's end. [programmaticPin] is held while
 * the scroll runs so the scroll collectors do not take it for the user's.
 */
internal suspend fun pinListToLatest(listState: LazyListState, programmaticPin: MutableState<Boolean>, animate: Boolean) {
    val count = listState.layoutInfo.totalItemsCount
    if (count <= 0) return
    programmaticPin.value = true
    try {
        if (animate) listState.animateScrollToItem(count - 1) else listState.scrollToItem(count - 1)
        val info = listState.layoutInfo
        val last = info.visibleItemsInfo.lastOrNull { it.index == count - 1 } ?: return
        val delta = MessageThreadScrollPolicy.scrollDeltaToPinLastItemBottom(last.offset, last.size, info.viewportEndOffset)
        if (delta > 0) listState.scrollBy(delta.toFloat())
    } finally {
        programmaticPin.value = false
    }
}
