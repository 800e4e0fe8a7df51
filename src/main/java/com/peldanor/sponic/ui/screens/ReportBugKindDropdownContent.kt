/*
 * Renders the report-kind picker inside an exposed dropdown box: a read-only outlined field
 * showing the kind, with the kind menu below it. The class holds the screen's shared mutable state
 * and passes it unchanged to ReportBugKindMenuItems, which builds the menu entries. The field's
 * trailing icon reads kindMenuExpanded, and the menu both reads and clears it, so all three must
 * share one state instance. invoke must be called with the scope of the enclosing
 * ExposedDropdownMenuBox.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.ReportKind

/** Report kind dropdown: read-only field showing the current kind, plus the kind menu. */
@OptIn(ExperimentalMaterial3Api::class)
internal class ReportBugKindDropdownContent(
    private val isFeature: Boolean,
    private val copyStrings: Map<String, String>,
    private val submitting: androidx.compose.runtime.MutableState<Boolean>,
    private val kindMenuExpanded: androidx.compose.runtime.MutableState<Boolean>,
    private val selectedKind: androidx.compose.runtime.MutableState<ReportKind>,
    private val prefs: android.content.SharedPreferences,
    private val draftAccountKey: String,
    private val description: androidx.compose.runtime.MutableState<String>,
    private val noAutofixChoice: androidx.compose.runtime.MutableState<Boolean>,
    private val notifyEmail: androidx.compose.runtime.MutableState<String>,
    private val draftUserSubject: String,
    private val userEmail: String,
    private val notifyEmailPreferenceKey: String,
    private val errorText: androidx.compose.runtime.MutableState<String>
) {
    /**
     * The box scope is passed in because menuAnchor and ExposedDropdownMenu are members of
     * ExposedDropdownMenuBoxScope, which ties the field and the menu to the same box.
     */
    @Composable
    operator fun invoke(
        exposedMenuScope: ExposedDropdownMenuBoxScope
    ) {
        // The text depends on isFeature, which is fixed at construction, and not on selectedKind.
        // For example, when isFeature is true the key "mobile.fastcapture.kind_feature" is looked
        // up, with "Feature" passed as the default text.
        val fieldText = if (isFeature) {
            copyText(copyStrings, "mobile.fastcapture.kind_feature", "Feature")
        } else {
            copyText(copyStrings, "mobile.fastcapture.kind_bug", "Bug")
        }
        // onValueChange ignores input, so the text changes only when the field is redrawn. The
        // field is disabled while submitting is true.
        OutlinedTextField(
            modifier = with(exposedMenuScope) { Modifier.fillMaxWidth().menuAnchor() },
            value = fieldText,
            onValueChange = {},
            readOnly = true,
            enabled = !submitting.value,
            textStyle = MaterialTheme.typography.bodyMedium,
            label = { ReportBugFieldLabel(copyStrings) },
            trailingIcon = { ReportBugTrailingIcon(kindMenuExpanded) }
        )
        // Dismissing only sets kindMenuExpanded to false and leaves selectedKind as it was.
        exposedMenuScope.ExposedDropdownMenu(
            expanded = kindMenuExpanded.value,
            onDismissRequest = { kindMenuExpanded.value = false },
            content = {
                ReportBugKindMenuItems(
                    selectedKind = selectedKind,
                    prefs = prefs,
                    draftAccountKey = draftAccountKey,
                    description = description,
                    noAutofixChoice = noAutofixChoice,
                    notifyEmail = notifyEmail,
                    draftUserSubject = draftUserSubject,
                    userEmail = userEmail,
                    notifyEmailPreferenceKey = notifyEmailPreferenceKey,
                    copyStrings = copyStrings,
                    kindMenuExpanded = kindMenuExpanded,
                    errorText = errorText
                )
            }
        )
    }
}
