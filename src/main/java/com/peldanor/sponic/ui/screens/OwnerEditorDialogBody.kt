/*
 * Draws the body of an owner editor dialog: a padded column with a header row (title, cancel
 * button, save button) above content the caller supplies. The class keeps every input and is
 * itself a composable function value, so an instance can be passed or called wherever a
 * `@Composable () -> Unit` is expected. The busy flag locks both buttons, and save also needs
 * saveEnabled.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton
import com.peldanor.sponic.ui.theme.SponicaSpacing

/**
 * Implementing the function type means invoke() does all the drawing, and the constructor
 * arguments are read again each time it recomposes.
 */
internal class OwnerEditorDialogBody(
    private val content: @Composable () -> Unit,
    private val title: String,
    private val busy: Boolean,
    private val onDismiss: () -> Unit,
    private val saveEnabled: Boolean,
    private val onSave: () -> Unit,
    private val cancelLabel: String,
    private val saveLabel: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier =
                Modifier.padding(
                    horizontal = 20.dp,
                    vertical = SponicaSpacing.step4,
                ),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
            horizontalAlignment = Alignment.Start,
        ) {
            // Header row: title, cancel and save actions
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step1),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title only the width the two buttons leave. A long title
                // wraps to two lines and is then cut with an ellipsis, so it never pushes the
                // buttons out of the row.
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleLarge,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // Cancel is disabled while busy, so onDismiss cannot fire from this button while
                // an operation is still running.
                TextButton(
                    enabled = !busy,
                    onClick = onDismiss,
                    content = cancelLabelContent(cancelLabel),
                )
                // Save needs both conditions. For example, busy=false and saveEnabled=true enables
                // it, while busy=true or saveEnabled=false disables it.
                SponicaPrimaryButton(
                    enabled = !busy && saveEnabled,
                    onClick = onSave,
                    contentPadding =
                        PaddingValues(
                            horizontal = SponicaSpacing.step3,
                            vertical = SponicaSpacing.step1,
                        ),
                    content = saveLabelContent(saveLabel),
                )
            }
            // The caller's content goes below the header, separated from it by the column's step3
            // spacing.
            content()
        }
    }
}
