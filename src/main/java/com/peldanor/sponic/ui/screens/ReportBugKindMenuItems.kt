/*
 * The pieces ReportBugKindDropdownContent draws inside its exposed dropdown box: the field label,
 * the open/closed arrow and the two kind entries. Choosing the other kind saves the form as a
 * draft under the kind it was written for, switches the kind and loads that kind's draft into the
 * same states, so each kind keeps its own text.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.ReportKind

/** Label of the read-only kind field. */
@Composable
internal fun ReportBugFieldLabel(copyStrings: Map<String, String>) {
    Text(copyText(copyStrings, "mobile.fastcapture.kind_label", "Type"))
}

/** Arrow at the end of the kind field; it turns while the menu is open. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReportBugTrailingIcon(kindMenuExpanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = kindMenuExpanded.value)
}

/**
 * One entry per kind. Picking the kind already selected only closes the menu; picking the other
 * one swaps the drafts as described above and clears the error line.
 */
@Composable
internal fun ReportBugKindMenuItems(
    selectedKind: MutableState<ReportKind>,
    prefs: SharedPreferences,
    draftAccountKey: String,
    description: MutableState<String>,
    noAutofixChoice: MutableState<Boolean>,
    notifyEmail: MutableState<String>,
    draftUserSubject: String,
    userEmail: String,
    notifyEmailPreferenceKey: String,
    copyStrings: Map<String, String>,
    kindMenuExpanded: MutableState<Boolean>,
    errorText: MutableState<String>,
) {
    listOf(
        ReportKind.BUG to copyText(copyStrings, "mobile.fastcapture.kind_bug", "Bug"),
        ReportKind.FEATURE to copyText(copyStrings, "mobile.fastcapture.kind_feature", "Feature"),
    ).forEach { (kind, label) ->
        DropdownMenuItem(
            text = { Text(label) },
            onClick = {
                kindMenuExpanded.value = false
                if (selectedKind.value != kind) {
                    persistDraft(prefs, draftAccountKey, selectedKind, description, noAutofixChoice, notifyEmail)
                    selectedKind.value = kind
                    loadDraftIntoForm(
                        prefs, draftUserSubject, userEmail, notifyEmailPreferenceKey,
                        description, noAutofixChoice, notifyEmail, kind,
                    )
                    errorText.value = ""
                }
            },
        )
    }
}
