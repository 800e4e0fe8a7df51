/*
 * Renders a form for writing a message to a host: a hint line, an optional title for the target, a
 * text field, and an error line when one is set. All three pieces of form state belong to the
 * caller and are passed in as MutableState. This composable only edits the message text and clears
 * the error. The caller must set the sending flag and the error around the actual send. Every
 * visible label is looked up in copyStrings by key, with an English fallback.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.ui.theme.SponicaSpacing

/**
 * Nothing is sent from here, so a caller that never sets messageHostSending back to false leaves
 * the field disabled for good.
 */
@Composable
internal fun MessageHostSection(
  copyStrings: Map<String, String>,
  target: MessageHostTarget,
  messageHostText: MutableState<String>,
  messageHostSending: MutableState<Boolean>,
  messageHostError: MutableState<String?>,
) {
  Column {
    Text(
      copyText(
        copyStrings,
        "mobile.invitations.message_host.hint",
        fallback = "Ask the host to share it or make it public.",
      ),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      style = MaterialTheme.typography.bodySmall,
    )
    // A title that is empty or only whitespace skips both the spacer and the text, so no gap is
    // left behind.
    if (target.title.isNotBlank()) {
      Spacer(Modifier.height(SponicaSpacing.step1))
      Text(
        target.title,
        fontWeight = FontWeight.SemiBold,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.bodySmall,
      )
    }
    Spacer(Modifier.height(SponicaSpacing.step2))
    // The field is disabled while sending is true, so the text cannot change while a send is in
    // progress.
    OutlinedTextField(
      value = messageHostText.value,
      onValueChange = {
        // Caps the message length and clears any previous send error
        messageHostText.value = it.take(2_000)
        messageHostError.value = null
      },
      modifier = Modifier.fillMaxWidth(),
      enabled = !messageHostSending.value,
      label = {
        Text(
          copyText(
            copyStrings,
            "mobile.invitations.message_host.label",
            fallback = "Message to host",
          ),
        )
      },
      placeholder = {
        Text(
          copyText(
            copyStrings,
            "mobile.invitations.message_host.placeholder",
            fallback = "Please share the itinerary with Jordan if seats are still available.",
          ),
        )
      },
      minLines = 2,
    )
    // When the error is null, nothing is drawn here. Any non-null message is shown in the error
    // colour below a 6dp gap.
    messageHostError.value?.let { error ->
      Spacer(Modifier.height(6.dp))
      Text(
        text = error,
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
      )
    }
  }
}
