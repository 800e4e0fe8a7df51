/*
 * Runs in two suspending phases, a file read on the IO dispatcher and then an authenticated
 * upload, and rechecks the thread epoch after each so a stale result writes no state. It reports
 * only through Compose state holders. Success fills pendingAttachment and may adopt a new
 * conversation id. Failure sets a localized errorText chosen by HTTP status, with English
 * defaults. sending is cleared on every path that finishes for the current thread, and left
 * untouched when the epoch has changed.
 */
package com.peldanor.sponic.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.peldanor.sponic.network.MessagingClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Photo attach step.
 *
 * Reads the picked photo and uploads it. Holds the result as
 * [pendingAttachment]; no message is posted here.
 *
 * If the thread had no conversation yet and the upload returns a conversation
 * id, the draft is moved to that conversation and the id is adopted.
 *
 * [anchorEpoch] carries the thread epoch captured when the pick started, so a
 * late upload responding after the user already left the thread is ignored.
 */
internal suspend fun pickMediaUpload(
    anchorEpoch: Int,
    draftStore: MessageDraftStore,
    draftKey: MessageDraftStore.Key?,
    ctx: Context,
    uri: Uri,
    threadEpoch: MutableState<Int>,
    sending: MutableState<Boolean>,
    loc: Map<String, String>,
    errorText: MutableState<String?>,
    messaging: MessagingClient,
    app: String,
    recipientAppUserId: String,
    eventSource: String?,
    eventId: String?,
    conversationIdState: MutableState<String?>,
    kindState: MutableState<String>,
    authToken: suspend () -> String?,
    tokenState: MutableState<String?>,
    pendingAttachment: MutableState<MessagingClient.UploadResponse?>,
) {
    // pickedMediaBytes runs off the main thread, and a null result counts as an unreadable pick.
    val bytes = withContext(Dispatchers.IO) { pickedMediaBytes(ctx, uri) }
    // If the user switched threads during the read, return before writing any state, including
    // sending.
    if (anchorEpoch != threadEpoch.value) return
    if (bytes == null) {
        sending.value = false
        errorText.value = loc["mobile.messages.attach_failed"]
            ?: "Could not add that photo. Please try again."
        return
    }
    // callWithRefresh is given authToken and tokenState and supplies the token to the lambda. The
    // conversation id and kind are read at call time, so an id adopted by an earlier attach is
    // sent with this upload.
    val result = callWithRefresh(authToken, tokenState) { token ->
        messaging.uploadAttachment(
            authToken = token,
            app = app,
            recipientAppUserId = recipientAppUserId,
            jpegBytes = bytes,
            eventSource = eventSource,
            eventId = eventId,
            conversationId = conversationIdState.value.orEmpty(),
            kind = kindState.value,
        )
    }
    // Second epoch check, because the upload may outlast the thread, and its result must not reach
    // another thread's pendingAttachment or draft.
    if (anchorEpoch != threadEpoch.value) return
    when (result) {
        is MessagingClient.Result.Ok -> {
            pendingAttachment.value = result.data
            // Adopt the conversation the attach just created.
            val fresh = result.data.conversation_id
            // Adopt only when no id was set and the server returned a non-blank one. For example,
            // a null state plus id "c1" moves the draft to target ["conversation", "c1"], while an
            // already set id is kept even if the response differs.
            if (conversationIdState.value == null && fresh.isNotBlank()) {
                // With a null draftKey, both arguments to move are null.
                draftStore.move(draftKey, draftKey?.copy(target = listOf("conversation", fresh)))
                conversationIdState.value = fresh
            }
        }
        is MessagingClient.Result.Error -> {
            // For example, 413 gives the too-large text, and any unlisted status falls back to the
            // generic attach failure.
            errorText.value = when (result.statusCode) {
                413 -> loc["mobile.messages.attach_too_large"]
                    ?: "That image is too large. Please choose a smaller one."
                422 -> loc["mobile.messages.attach_rejected"]
                    ?: "Image did not pass Gemini moderation."
                429 -> loc["mobile.messages.attach_rate"]
                    ?: "Too many photos at once. Please wait a moment and try again."
                401 -> loc["mobile.messages.sign_in_required"]
                    ?: "Sign in again to keep messaging."
                else -> loc["mobile.messages.attach_failed"]
                    ?: "Could not add that photo. Please try again."
            }
        }
    }
    // Cleared for both outcomes, after pendingAttachment or errorText has been written.
    sending.value = false
}
