/*
 * Draws the composer at the foot of a message thread. It has a divider, then an optional strip
 * that shows either an upload spinner or a thumbnail of the pending attachment, then a row with an
 * image picker button, a multi-line text field and a round send button. The composable keeps no
 * state of its own. Every flag and list it reads or writes is a MutableState owned by the caller,
 * and the text it shows comes only from the input parameter. The keyboard Send action and the send
 * button both run the same closure, which passes all of the shared state on to sendCurrent.
 */
package com.peldanor.sponic.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.peldanor.sponic.network.MessagingClient
import com.peldanor.sponic.ui.components.hideKeyboard
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.CoroutineScope

/**
 * The composer itself reads only input, sending, uploading and pendingAttachment. It writes only
 * pendingAttachment, composerFocused and the draft store. It also starts the picker launcher. The
 * other parameters pass through untouched to sendCurrent.
 */
@Composable
internal fun MessageThreadComposerContent(
    uploading: MutableState<Boolean>,
    pendingAttachment: MutableState<MessagingClient.UploadResponse?>,
    copyStrings: Map<String, String>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    pickMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    input: String,
    draftKey: MessageDraftStore.Key,
    draftStore: MessageDraftStore,
    client: MessagingClient,
    messages: MutableState<List<MessagingClient.ThreadMessage>>,
    errorText: MutableState<String?>,
    loadErrorRetryAvailable: MutableState<Boolean>,
    threadEpoch: MutableState<Int>,
    loading: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    preserveScrollOnNextLoad: MutableState<Boolean>,
    threadRequestInFlight: MutableState<Boolean>,
    pendingThreadRefresh: MutableState<Boolean>,
    pendingRefreshShowsErrors: MutableState<Boolean>,
    pendingRefreshShowsSpinner: MutableState<Boolean>,
    suppressNextAutoScroll: MutableState<Boolean>,
    otherName: MutableState<String?>,
    otherAvatarUrl: MutableState<String?>,
    otherAppUserId: MutableState<String?>,
    otherJobTitle: MutableState<String?>,
    otherSharedContext: MutableState<MessagingClient.SharedContext?>,
    conversationId: MutableState<String?>,
    kindState: MutableState<String>,
    app: String,
    recipientAppUserId: String?,
    eventSource: String?,
    eventId: String?,
    displayLanguage: String,
    composerFocused: MutableState<Boolean>,
    refreshAuthToken: suspend () -> String?,
    activeToken: MutableState<String?>,
    scope: CoroutineScope
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // A 1dp rule in outlineVariant at 70% alpha runs along the top edge of the composer.
        HorizontalDivider(
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.7f)
        )
            // Copying the value into a local lets the att != null branch below smart-cast it to a
            // non-null UploadResponse, which a read of the MutableState property would not allow.
            val att = pendingAttachment.value
            // The strip is drawn only while an upload is running or an attachment is waiting, so
            // it takes no height otherwise.
            if (uploading.value || att != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = SponicaSpacing.step4, top = 10.dp, end = SponicaSpacing.step3),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The upload branch is checked first. If uploading is true and an older
                    // attachment is still pending, only the spinner shows and the thumbnail stays
                    // hidden until uploading turns false.
                    when {
                        uploading.value -> {
                            CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(10.dp))
                            Text(
                                copyString(copyStrings, "mobile.messages.attach_checking", "Checking photo..."),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        att != null -> {
                            // The thumbnail is loaded from att.url. It is cropped to fill a 56dp
                            // rounded square, and it has no content description.
                            AsyncImage(
                                model = att.url,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(56.dp)
                                    .clip(RoundedCornerShape(10.dp)),
                                contentScale = ContentScale.Crop
                            )
                            // The weighted spacer takes up the free width, which pushes the remove
                            // button to the far end of the strip.
                            Spacer(Modifier.weight(1f))
                            // Clearing the attachment removes the strip when no upload is running.
                            // If input is also blank, canSend becomes false and the send button is
                            // disabled.
                            IconButton(onClick = { pendingAttachment.value = null }) {
                                RemoveAttachmentIcon(copyStrings)
                            }
                        }
                    }
                }
            }

            // Bottom alignment keeps the picker and send buttons level with the bottom edge of the
            // field as it grows from one line to four.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = SponicaSpacing.step1, top = SponicaSpacing.step2, end = 10.dp, bottom = 10.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // The keyboard is hidden before the system photo picker opens. The picker is
                // disabled while a send or upload is running, so a second image cannot start while
                // the first is in flight. The chosen Uri is handled by whoever created pickMedia.
                IconButton(
                    onClick = {
                        hideKeyboard(focusManager, keyboardController)
                        pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    enabled = !sending.value && !uploading.value
                ) {
                    PickMediaIcon(copyStrings)
                }

                // Sends the typed text and any pending attachment.
                val composeSend: () -> Unit = {
                    sendCurrent(
                        input,
                        draftKey,
                        draftStore,
                        scope,
                        pendingAttachment,
                        sending,
                        uploading,
                        messages,
                        errorText,
                        loadErrorRetryAvailable,
                        threadEpoch,
                        client,
                        displayLanguage,
                        app,
                        recipientAppUserId,
                        eventSource,
                        eventId,
                        conversationId,
                        kindState,
                        refreshAuthToken,
                        activeToken,
                        copyStrings,
                        threadRequestInFlight,
                        pendingThreadRefresh,
                        pendingRefreshShowsErrors,
                        pendingRefreshShowsSpinner,
                        preserveScrollOnNextLoad,
                        loading,
                        suppressNextAutoScroll,
                        otherName,
                        otherAvatarUrl,
                        otherAppUserId,
                        otherJobTitle,
                        otherSharedContext
                    )
                }

                // The field never stores its own text. Each keystroke is only saved to draftStore
                // under draftKey, and the visible value changes only when the caller passes the
                // new draft back in as input. Focus changes are mirrored into composerFocused for
                // the caller.
                OutlinedTextField(
                    value = input,
                    onValueChange = {
                        draftStore.save(draftKey, it)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .onFocusChanged { composerFocused.value = it.isFocused },
                    enabled = !sending.value,
                    placeholder = { MessageInputPlaceholder(copyStrings) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { composeSend() }),
                    singleLine = false,
                    maxLines = 4,
                    minLines = 1,
                    shape = RoundedCornerShape(22.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                        unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
                        disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f),
                        focusedBorderColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.55f),
                        unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
                        focusedTextColor = MaterialTheme.colorScheme.onSurface,
                        unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                        disabledTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        focusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        unfocusedPlaceholderColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                )
                // The field is disabled while sending but stays editable during an upload.
                Spacer(Modifier.width(6.dp))
                // For example, input "  " with no attachment gives false. Empty input with a
                // pending attachment gives true, unless sending or uploading is true.
                val canSend = (input.isNotBlank() || pendingAttachment.value != null) && !sending.value && !uploading.value
                // clip is applied before background, so the fill is a 44dp circle. The fill is
                // primary when sending is possible and surfaceVariant when it is not.
                IconButton(
                    onClick = composeSend,
                    modifier = Modifier
                        .padding(bottom = 2.dp)
                        .size(44.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(
                            if (canSend) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.surfaceVariant
                        ),
                    enabled = canSend
                ) {
                    // canSend is passed to SendIcon along with the copy strings.
                    SendIcon(canSend, copyStrings)
                }
            }
    }
}
