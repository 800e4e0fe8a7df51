/*
 * Renders the entry card for a text-mode interview: a title, an explanatory body, a full-width
 * button that starts the interview, and an outlined button that hands control back through
 * onSwitchToVoice. All request inputs and UI state holders are passed in through the constructor,
 * so the card keeps no state of its own. Pressing start routes through start(), which forwards
 * every input and holder unchanged to startInterview. The caller therefore sees any change made to
 * those holders in its own composition.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.peldanor.sponic.model.InterviewDebugPrompt
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.OnboardingInterviewChatClient
import com.peldanor.sponic.ui.theme.SponicaSpacing

import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState parameters are shared holders rather than snapshots, so reads and writes made
 * through them reach the same state the caller composes from.
 */
internal class TextInterviewItemContent(
    private val activeToken: MutableState<String?>,
    private val copyStrings: Map<String, String>,
    private val scope: CoroutineScope,
    private val awaitInterviewLanguageSettled: suspend () -> Boolean,
    private val refreshAuthToken: suspend () -> String?,
    private val client: OnboardingInterviewChatClient,
    private val interviewLanguage: Language,
    private val interviewType: String,
    private val debugMode: Boolean,
    private val entryPoint: String,
    private val onSwitchToVoice: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val interviewId: MutableState<String?>,
    private val errorText: MutableState<String?>,
    private val messages: MutableState<List<OnboardingInterviewChatClient.Message>>,
    private val suggestions: MutableState<List<String>>,
    private val suggestionSet: MutableState<OnboardingInterviewChatClient.SuggestionSet?>,
    private val selectedLabels: MutableState<Set<String>>,
    private val debugPrompt: MutableState<InterviewDebugPrompt?>,
    private val showOther: MutableState<Boolean>,
    private val saved: MutableState<Boolean>,
    private val suggestionsLoadingFor: MutableState<String?>,
    private val sending: MutableState<Boolean>,
) {
    /**
     * Declared as a LazyItemScope extension so it can only be called from inside a lazy list item.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Children are stacked with a fixed SponicaSpacing.step3 gap and aligned to the start
        // edge.
        Column(
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                t(copyStrings, "mobile.text_interview.entry_title", "Interview with Fern"),
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                t(
                    copyStrings,
                    "mobile.text_interview.entry_body",
                    "Fern will ask you questions, one at a time. Start the interview to see her first question, then type your answer below.",
                ),
            )
            // The remembered lambda calls start() on the instance that existed when it was last
            // rebuilt. Holders such as loading or messages, which are not in the key list,
            // therefore come from that instance until one of the listed keys changes.
            Button(
                // The start callback is rebuilt only when one of the request inputs changes.
                onClick = remember(
                    activeToken,
                    copyStrings,
                    scope,
                    awaitInterviewLanguageSettled,
                    refreshAuthToken,
                    client,
                    interviewLanguage,
                    interviewType,
                    debugMode,
                    entryPoint,
                ) {
                    { start() }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                StartButtonLabel(copyStrings = copyStrings)
            }
            // onSwitchToVoice is passed through directly, so this button does nothing except what
            // the caller's callback does.
            OutlinedButton(
                onClick = onSwitchToVoice,
                modifier = Modifier.fillMaxWidth(),
            ) {
                SwitchToVoiceLabel(copyStrings = copyStrings)
            }
        }
    }

    /**
     * Acts only as an argument relay: it supplies every constructor value by name to
     * startInterview and adds no logic or ordering of its own.
     */
    private fun start() {
        startInterview(
            scope = scope,
            loading = loading,
            interviewId = interviewId,
            activeToken = activeToken,
            copyStrings = copyStrings,
            errorText = errorText,
            awaitInterviewLanguageSettled = awaitInterviewLanguageSettled,
            interviewType = interviewType,
            client = client,
            interviewLanguage = interviewLanguage,
            debugMode = debugMode,
            entryPoint = entryPoint,
            refreshAuthToken = refreshAuthToken,
            messages = messages,
            suggestions = suggestions,
            suggestionSet = suggestionSet,
            selectedLabels = selectedLabels,
            debugPrompt = debugPrompt,
            showOther = showOther,
            saved = saved,
            suggestionsLoadingFor = suggestionsLoadingFor,
            sending = sending,
        )
    }
}
