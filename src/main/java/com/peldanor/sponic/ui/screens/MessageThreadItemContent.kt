/*
 * Renders an inline error row inside a lazy thread list, with one recovery action picked from the
 * screen's current state. The screen's state arrives as MutableState handles rather than plain
 * values, so the callbacks built here read and write the live state when they run, not a snapshot
 * taken at construction. A retry hands the thread-loading states to loadThread. A resend hands the
 * typed text, the pending attachment, the draft store and the send and upload flags, plus the same
 * loading states, to sendCurrent. Reading .value of these states during composition makes the row
 * recompose when they change.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import com.peldanor.sponic.network.MessagingClient
import com.peldanor.sponic.ui.theme.SponicaSpacing

import kotlinx.coroutines.CoroutineScope

// Error row in the thread list: shows the message plus either a retry or a resend action.
internal class MessageThreadItemContent(
    private val message: String,
    private val conversationIdState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val activeTokenState: MutableState<String?>,
    private val refreshAuthToken: suspend () -> String?,
    private val client: MessagingClient,
    private val displayLanguage: String,
    private val messagesState: MutableState<List<MessagingClient.ThreadMessage>>,
    private val kindState: MutableState<String>,
    private val copyStrings: Map<String, String>,
    private val input: String,
    private val pendingAttachmentState: MutableState<MessagingClient.UploadResponse?>,
    private val draftKey: MessageDraftStore.Key,
    private val app: String,
    private val recipientAppUserId: String?,
    private val eventSource: String?,
    private val eventId: String?,
    private val loadErrorRetryAvailableState: MutableState<Boolean>,
    private val threadEpochState: MutableState<Int>,
    private val threadRequestInFlightState: MutableState<Boolean>,
    private val pendingThreadRefreshState: MutableState<Boolean>,
    private val pendingRefreshShowsErrorsState: MutableState<Boolean>,
    private val pendingRefreshShowsSpinnerState: MutableState<Boolean>,
    private val preserveScrollOnNextLoadState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
    private val suppressNextAutoScrollState: MutableState<Boolean>,
    private val otherNameState: MutableState<String?>,
    private val otherAvatarUrlState: MutableState<String?>,
    private val otherAppUserIdState: MutableState<String?>,
    private val otherJobTitleState: MutableState<String?>,
    private val otherSharedContextState: MutableState<MessagingClient.SharedContext?>,
    private val errorTextState: MutableState<String?>,
    private val draftStore: MessageDraftStore,
    private val sendingState: MutableState<Boolean>,
    private val uploadingState: MutableState<Boolean>
) {
    // Called as item content; the LazyItemScope argument is accepted but not used by the body.
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Centres the error text and the optional button in a full-width column, padded only at
        // the top.
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = SponicaSpacing.step2),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Always drawn, whichever branch below applies; uses the theme's error colour at small
            // body size.
            Text(
                text = message,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
            // Retry takes priority over resend. When a load retry is available, the send button is
            // not offered even if text or a photo is waiting. If neither branch applies, for
            // example the input is "  " and no attachment is pending, only the message is shown.
            if (loadErrorRetryAvailableState.value) {
                // remember keeps the same lambda across recompositions until one of the listed
                // keys changes. The states are passed as objects, so the callee still sees their
                // current values when the button is tapped.
                val onRetry = remember(conversationIdState, scope, activeTokenState, refreshAuthToken, client, displayLanguage, messagesState, kindState, copyStrings) {
                    {
                        // The retry is passed to loadThread with isInitialLoad set to true,
                        // together with every load and counterpart-profile state it may update.
                        loadThread(
                            scope = scope,
                            conversationId = conversationIdState,
                            threadEpoch = threadEpochState,
                            threadRequestInFlight = threadRequestInFlightState,
                            pendingThreadRefresh = pendingThreadRefreshState,
                            pendingRefreshShowsErrors = pendingRefreshShowsErrorsState,
                            pendingRefreshShowsSpinner = pendingRefreshShowsSpinnerState,
                            preserveScrollOnNextLoad = preserveScrollOnNextLoadState,
                            loadingState = loadingState,
                            client = client,
                            displayLanguage = displayLanguage,
                            refreshAuthToken = refreshAuthToken,
                            activeToken = activeTokenState,
                            messagesState = messagesState,
                            suppressNextAutoScroll = suppressNextAutoScrollState,
                            otherNameState = otherNameState,
                            otherAvatarUrlState = otherAvatarUrlState,
                            otherAppUserIdState = otherAppUserIdState,
                            otherJobTitleState = otherJobTitleState,
                            otherSharedContextState = otherSharedContextState,
                            kindState = kindState,
                            loadErrorRetryAvailableState = loadErrorRetryAvailableState,
                            errorTextState = errorTextState,
                            copyStrings = copyStrings,
                            isInitialLoad = true,
                        )
                    }
                }
                // Disabled while loadingState is true, so a second tap cannot start another load
                // while one is still running.
                TextButton(onClick = onRetry, enabled = !loadingState.value) {
                    // The label text comes from retryButtonLabel using the screen's copyStrings.
                    retryButtonLabel(copyStrings)
                }
            } else if (input.isNotBlank() || pendingAttachmentState.value != null) {
                // input is a plain String captured by value, so it is a remember key. Each change
                // to the text rebuilds the lambda, which then sends the latest text rather than
                // the text from the first composition.
                val onSend = remember(input, pendingAttachmentState, draftKey, messagesState, scope, activeTokenState, refreshAuthToken, conversationIdState, client, displayLanguage, kindState, app, recipientAppUserId, eventSource, eventId, copyStrings) {
                    {
                        // Hands the current text and the attachment state to sendCurrent, together
                        // with the draft key and store and all the thread and load states, so one
                        // call can both send and refresh the thread.
                        sendCurrent(
                            text = input,
                            pendingAttachmentState = pendingAttachmentState,
                            draftKey = draftKey,
                            draftStore = draftStore,
                            scope = scope,
                            sendingState = sendingState,
                            uploadingState = uploadingState,
                            messagesState = messagesState,
                            errorTextState = errorTextState,
                            loadErrorRetryAvailableState = loadErrorRetryAvailableState,
                            threadEpochState = threadEpochState,
                            client = client,
                            displayLanguage = displayLanguage,
                            app = app,
                            recipientAppUserId = recipientAppUserId,
                            eventSource = eventSource,
                            eventId = eventId,
                            conversationIdState = conversationIdState,
                            kindState = kindState,
                            refreshAuthToken = refreshAuthToken,
                            activeTokenState = activeTokenState,
                            copyStrings = copyStrings,
                            threadRequestInFlightState = threadRequestInFlightState,
                            pendingThreadRefreshState = pendingThreadRefreshState,
                            pendingRefreshShowsErrorsState = pendingRefreshShowsErrorsState,
                            pendingRefreshShowsSpinnerState = pendingRefreshShowsSpinnerState,
                            preserveScrollOnNextLoadState = preserveScrollOnNextLoadState,
                            loadingState = loadingState,
                            suppressNextAutoScrollState = suppressNextAutoScrollState,
                            otherNameState = otherNameState,
                            otherAvatarUrlState = otherAvatarUrlState,
                            otherAppUserIdState = otherAppUserIdState,
                            otherJobTitleState = otherJobTitleState,
                            otherSharedContextState = otherSharedContextState,
                        )
                    }
                }
                // Disabled while a send or an upload is in progress, so a tap cannot start an
                // overlapping send.
                TextButton(
                    onClick = onSend,
                    enabled = !sendingState.value && !uploadingState.value,
                ) {
                    // The label text comes from sendButtonLabel using the screen's copyStrings.
                    sendButtonLabel(copyStrings)
                }
            }
        }
    }
}
