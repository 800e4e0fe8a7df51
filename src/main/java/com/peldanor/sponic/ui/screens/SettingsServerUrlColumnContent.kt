/*
 * Renders the subtitle server URL section of a settings screen: hint texts, a single-line text
 * field bound to editedServerUrl, and Save and Cancel buttons. The Save and Cancel buttons appear
 * only while the draft differs from serverUrl. Typing writes only to the shared MutableState. The
 * saved value changes only through onServerUrlChanged, which the Save button and the keyboard Done
 * action both call, and both skip that call while subtitleUrlLooksWrong is true. Cancel copies
 * serverUrl back into the draft, which hides the buttons on the next recomposition.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign

import com.peldanor.sponic.ui.theme.SponicShapes
import com.peldanor.sponic.ui.theme.SponicaSpacing

/**
 * Holds everything the composable needs as constructor values. editedServerUrl is a MutableState
 * supplied by the caller, so the draft is visible to whoever holds it, and writes to it recompose
 * anything that reads it. serverUrl is the stored value that the draft is compared against.
 */
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming")
internal class SettingsServerUrlColumnContent(
    val focusManager: androidx.compose.ui.focus.FocusManager,
    val subtitleUrlLooksWrong: Boolean,
    val onServerUrlChanged: (String) -> Unit,
    val editedServerUrl: MutableState<String>,
    val serverUrl: String,
    val copyStrings: Map<String, String>,
) {
    /**
     * Declared as an operator extension on ColumnScope, so a holder can be called like a function
     * from inside a Column body.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // These local copies let the lambdas below capture the values as they were read during
        // this composition.
        val focusManager = focusManager
        val subtitleUrlLooksWrong = subtitleUrlLooksWrong
        val onServerUrlChanged = onServerUrlChanged
        val saveEditedServerUrl: () -> Unit = {
            focusManager.clearFocus()
            if (!subtitleUrlLooksWrong) {
                onServerUrlChanged(editedServerUrl.value.trim().trimEnd())
            }
        }
        Column(
            modifier = Modifier.padding(SponicaSpacing.step4),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each visible string goes through translate, with copyStrings, a lookup key and an
            // English fallback text.
            Text(
                text = translate(
                    copyStrings,
                    key = "mobile.settings.section.developer.hint",
                    fallback =
                        "These settings are for people testing Spotka. " +
                            "If that is not you, leave them as they are and " +
                            "the app behaves exactly as it shipped.",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(modifier = Modifier.height(SponicaSpacing.step2))
            Text(
                text = translate(copyStrings, "mobile.settings.subtitle_server_url", "Subtitle server URL"),
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = translate(
                    copyStrings,
                    key = "mobile.settings.subtitle_server_url.hint",
                    fallback =
                        "Leave this empty unless the Spotka team gave you an address. " +
                            "It only changes where live subtitles and recording transcripts are sent. " +
                            "A wrong address stops subtitles working.",
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(modifier = Modifier.height(SponicaSpacing.step2))
            // Every keystroke is written straight into editedServerUrl, and nothing is saved here.
            // The error outline and the supporting text both follow subtitleUrlLooksWrong. This
            // class receives that flag rather than computing it, so the field shows whatever the
            // caller decided.
            OutlinedTextField(
                value = editedServerUrl.value,
                onValueChange = { value -> editedServerUrl.value = value },
                modifier = Modifier.fillMaxWidth(),
                textStyle = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                placeholder = { Text("https://subtitles.example") },
                supportingText =
                    subtitleUrlSupportingText(
                        subtitleUrlLooksWrong = subtitleUrlLooksWrong,
                        copyStrings = copyStrings,
                    ),
                isError = subtitleUrlLooksWrong,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions =
                    KeyboardActions(
                        onDone = {
                            focusManager.clearFocus()
                            if (!subtitleUrlLooksWrong) {
                                onServerUrlChanged(editedServerUrl.value.trim().trimEnd())
                            }
                        },
                    ),
                singleLine = true,
            )
            // Save / reset buttons appear only while the edited URL differs from the stored one.
            if (editedServerUrl.value.trimEnd(*charArrayOf()) != serverUrl) {
                Spacer(modifier = Modifier.height(SponicaSpacing.step2))
                androidx.compose.foundation.layout.Row(
                    horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons take weight 1f, so they split the row width equally. maxLines 2
                    // lets a longer translated label wrap onto a second line instead of widening
                    // its button.
                    OutlinedButton(
                        onClick = saveEditedServerUrl,
                        modifier = Modifier.weight(1f),
                        shape = SponicShapes.button,
                    ) {
                        Text(
                            text = translate(copyStrings, "mobile.settings.subtitle_server_url.save", "Save"),
                            maxLines = 2,
                            textAlign = TextAlign.Center,
                        )
                    }
                    // Cancel discards the draft by copying serverUrl back into it. Once the two
                    // match, the condition above becomes false and this row disappears.
                    TextButton(
                        onClick = { editedServerUrl.value = serverUrl },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(
                            text = translate(copyStrings, "mobile.settings.subtitle_server_url.cancel", "Cancel"),
                            maxLines = 2,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}
