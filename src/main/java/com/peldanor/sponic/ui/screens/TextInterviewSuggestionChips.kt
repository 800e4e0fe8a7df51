/*
 * Renders the answer chips for the current interview turn inside a flow row. It picks one of three
 * layouts: a multi-select layout when a typed suggestion set exists and its select mode is
 * "multi", a single-choice layout for any other typed set, and plain suggestion strings when there
 * is no typed set. Every chip that answers calls submitAnswer with the same shared state holders
 * and differs only in the text it passes, so the send path is the same whichever chip is tapped.
 * Multi-select picks collect in selectedLabels until they are submitted. All state is owned by the
 * caller and passed in as MutableState, so changes here are seen by the rest of the screen.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.peldanor.sponic.model.InterviewDebugPrompt
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.OnboardingInterviewChatClient
import kotlinx.coroutines.CoroutineScope

// Multi-select filter chips with a submit chip, typed single-choice chips, or free-form suggestions,
// always followed by an "other" chip.
@Composable
internal fun FlowRowScope.TextInterviewSuggestionChips(
    typedSet: OnboardingInterviewChatClient.SuggestionSet?,
    activeToken: MutableState<String?>,
    copyStrings: Map<String, String>,
    scope: CoroutineScope,
    awaitInterviewLanguageSettled: suspend () -> Boolean,
    refreshAuthToken: suspend () -> String?,
    client: OnboardingInterviewChatClient,
    interviewLanguage: Language,
    interviewType: String,
    debugMode: Boolean,
    entryPoint: String,
    selectedLabels: MutableState<Set<String>>,
    interviewId: MutableState<String?>,
    sending: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    messages: MutableState<List<OnboardingInterviewChatClient.Message>>,
    suggestions: MutableState<List<String>>,
    suggestionSet: MutableState<OnboardingInterviewChatClient.SuggestionSet?>,
    debugPrompt: MutableState<InterviewDebugPrompt?>,
    showOther: MutableState<Boolean>,
    suggestionsLoadingFor: MutableState<String?>,
    input: MutableState<String>,
    keepChatting: MutableState<Boolean>,
) {
                // The select mode is matched as an exact string, so any value other than "multi"
                // falls through to the single-choice branch.
                if (typedSet != null && typedSet.select == "multi") {
                    // Chips are keyed by label rather than by item identity. Two items sharing a
                    // label therefore show the same selected state and toggle together.
                    typedSet.items.forEach { item ->
                        val selected = selectedLabels.value.contains(item.label)
                        // The selected flag is read from selectedLabels during composition, so any
                        // change to the set recomposes these chips. Each onClick then captures the
                        // value that was current when the chip was drawn.
                        FilterChip(
                            selected = selected,
                            onClick = {
                                selectedLabels.value = if (selected) {
                                    // The label is removed from a selected chip. For example,
                                    // tapping "A" while the set is {"A", "B"} leaves {"B"}.
                                    selectedLabels.value - item.label
                                } else {
                                    // The label is added to an unselected chip. Because the value
                                    // is a Set, a label can never appear twice. For example,
                                    // tapping "B" while the set is {"A"} gives {"A", "B"}.
                                    selectedLabels.value + item.label
                                }
                            },
                            label = { Text(item.label) },
                        )
                    }
                    // The submit chip appears only once at least one label is chosen, so an empty
                    // selection can never be sent.
                    if (selectedLabels.value.isNotEmpty()) {
                        // joinSelectedLabels receives both the full item list and the chosen label
                        // set and builds the single text that is sent. That text goes through
                        // submitAnswer exactly like a typed single answer.
                        SuggestionChip(
                            onClick = {
                                val formatted = joinSelectedLabels(typedSet.items, selectedLabels.value)
                                submitAnswer(
                                    scope = scope,
                                    awaitInterviewLanguageSettled = awaitInterviewLanguageSettled,
                                    refreshAuthToken = refreshAuthToken,
                                    interviewType = interviewType,
                                    client = client,
                                    interviewLanguage = interviewLanguage,
                                    debugMode = debugMode,
                                    entryPoint = entryPoint,
                                    interviewId = interviewId,
                                    sending = sending,
                                    saving = saving,
                                    saved = saved,
                                    loading = loading,
                                    messages = messages,
                                    suggestions = suggestions,
                                    suggestionSet = suggestionSet,
                                    selectedLabels = selectedLabels,
                                    debugPrompt = debugPrompt,
                                    showOther = showOther,
                                    suggestionsLoadingFor = suggestionsLoadingFor,
                                    input = input,
                                    keepChatting = keepChatting,
                                    errorText = errorText,
                                    copyStrings = copyStrings,
                                    activeToken = activeToken,
                                    text = formatted,
                                )
                            },
                            label = { Text(joinSelectedLabels(typedSet.items, selectedLabels.value)) },
                        )
                    }
                } else if (typedSet != null) {
                    // In single-choice mode, a tap sends that item's label immediately. Nothing is
                    // added to selectedLabels, so there is no separate submit step.
                    typedSet.items.forEach { item ->
                        SuggestionChip(
                            onClick = {
                                submitAnswer(
                                    scope = scope,
                                    awaitInterviewLanguageSettled = awaitInterviewLanguageSettled,
                                    refreshAuthToken = refreshAuthToken,
                                    interviewType = interviewType,
                                    client = client,
                                    interviewLanguage = interviewLanguage,
                                    debugMode = debugMode,
                                    entryPoint = entryPoint,
                                    interviewId = interviewId,
                                    sending = sending,
                                    saving = saving,
                                    saved = saved,
                                    loading = loading,
                                    messages = messages,
                                    suggestions = suggestions,
                                    suggestionSet = suggestionSet,
                                    selectedLabels = selectedLabels,
                                    debugPrompt = debugPrompt,
                                    showOther = showOther,
                                    suggestionsLoadingFor = suggestionsLoadingFor,
                                    input = input,
                                    keepChatting = keepChatting,
                                    errorText = errorText,
                                    copyStrings = copyStrings,
                                    activeToken = activeToken,
                                    text = item.label,
                                )
                            },
                            label = { Text(item.label) },
                        )
                    }
                } else {
                    // This fallback is used when the turn has no typed set. It reads the plain
                    // suggestions list; if that list is empty, only the trailing "other" chip is
                    // shown.
                    suggestions.value.forEach { suggestion ->
                        SuggestionChip(
                            onClick = {
                                submitAnswer(
                                    scope = scope,
                                    awaitInterviewLanguageSettled = awaitInterviewLanguageSettled,
                                    refreshAuthToken = refreshAuthToken,
                                    interviewType = interviewType,
                                    client = client,
                                    interviewLanguage = interviewLanguage,
                                    debugMode = debugMode,
                                    entryPoint = entryPoint,
                                    interviewId = interviewId,
                                    sending = sending,
                                    saving = saving,
                                    saved = saved,
                                    loading = loading,
                                    messages = messages,
                                    suggestions = suggestions,
                                    suggestionSet = suggestionSet,
                                    selectedLabels = selectedLabels,
                                    debugPrompt = debugPrompt,
                                    showOther = showOther,
                                    suggestionsLoadingFor = suggestionsLoadingFor,
                                    input = input,
                                    keepChatting = keepChatting,
                                    errorText = errorText,
                                    copyStrings = copyStrings,
                                    activeToken = activeToken,
                                    text = suggestion,
                                )
                            },
                            label = { Text(suggestion) },
                        )
                    }
                }

                // This chip is drawn after every branch, so the user can always leave the offered
                // choices. It clears selectedLabels first, which means no earlier multi-select
                // picks remain once showOther switches the screen to free-form input. It does not
                // call submitAnswer and sends nothing itself.
                SuggestionChip(
                    onClick = {
                        selectedLabels.value = emptySet()
                        showOther.value = true
                    },
                    label = { Text(copyStrings["other"].orEmpty()) },
                )
}
