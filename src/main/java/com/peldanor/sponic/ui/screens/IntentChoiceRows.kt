/*
 * Renders one onboarding choice row per entry in INTENT_OPTIONS, showing a row as selected when
 * its intent is in the shared selectedIntents state. Tapping a row toggles that intent, and every
 * row is disabled while saving is true.
 */
package com.peldanor.sponic.ui.screens

import com.peldanor.sponic.model.copyText
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.IntentOptionsContent(
    copyStrings: Map<String, String>,
    selectedIntents: MutableState<List<String>>,
    saving: MutableState<Boolean>,
) {
    INTENT_OPTIONS.forEach { intent ->
        val selected = intent in selectedIntents.value
        // Each label is looked up through copyText, so missing copy keys fall back to the built-in
        // text.
        val label =
            intentLabel(intent, remember(copyStrings) { { key: String, fb: String -> copyText(copyStrings, key, fb) } })
        OnboardingChoiceRow(
            label = label,
            selected = selected,
            enabled = !saving.value,
            testTag = OnboardingTestTags.intentOption(intent),
            onClick =
                remember(selectedIntents, selected, intent) {
                    {
                        // Assigns a new collection instead of changing the old one, so the state
                        // write triggers recomposition; selected is checked first, so an intent is
                        // never added twice.
                        selectedIntents.value =
                            if (selected) selectedIntents.value - intent else selectedIntents.value + intent
                    }
                },
        )
    }
}
