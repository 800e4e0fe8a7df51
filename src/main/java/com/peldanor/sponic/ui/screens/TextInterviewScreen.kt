/*
 * The text interview with Fern (Screen.TextInterview), over `onboarding-interview-chat`. The entry
 * card (TextInterviewItemContent) starts the interview (`start`); every answer, typed or picked
 * from the answer chips (TextInterviewSuggestionChips), is sent with the whole conversation
 * (`message`); answer chips that the server prepares after the reply are fetched with
 * `suggestions`; and the interview is closed with `complete`, either when Fern says it is done or
 * when the member taps Finish. Once it is saved the screen hands over to the payoff through
 * onInterviewCompleted, unless the member chooses to keep chatting. All state lives here as
 * remembered MutableState holders that the pieces read and write. A stale token is refreshed once
 * per call.
 */
package com.peldanor.sponic.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.InterviewDebugPrompt
import com.peldanor.sponic.model.Language
import com.peldanor.sponic.network.OnboardingInterviewChatClient
import com.peldanor.sponic.ui.components.InterviewDebugPromptPanel
import com.peldanor.sponic.ui.components.SponicaTopAppBar
import com.peldanor.sponic.ui.components.SponicaTopBarActions
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Test tag of the answer field. */
internal const val TEXT_INTERVIEW_INPUT_TAG = "text_interview.input"

/** Test tag of one chat turn; the index is appended. */
internal const val TEXT_INTERVIEW_TURN_TAG = "text_interview.turn"

/**
 * The text interview screen. [interviewType] and [entryPoint] go to the server with `start`;
 * [onSwitchToVoice] leaves for the voice interview; [onInterviewCompleted] runs once the interview
 * is saved. [awaitInterviewLanguageSettled] waits for a pending interview-language save before the
 * interview starts.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TextInterviewScreen(
    authToken: String?,
    refreshAuthToken: suspend () -> String?,
    topBarActions: SponicaTopBarActions,
    copyStrings: Map<String, String>,
    interviewType: String,
    entryPoint: String?,
    interviewLanguage: Language,
    debugMode: Boolean,
    onSwitchToVoice: () -> Unit,
    onInterviewCompleted: () -> Unit,
    onBack: () -> Unit,
    awaitInterviewLanguageSettled: suspend () -> Boolean = { true },
    client: OnboardingInterviewChatClient = remember { OnboardingInterviewChatClient() },
) {
    // Coroutines launched by startInterview, submitAnswer and completeInterview run in this scope,
    // which is tied to the composition, so they are cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()
    // The token the calls actually use. It starts as authToken, and withTokenRetry overwrites it
    // whenever it refreshes, so later calls reuse the refreshed value.
    val activeToken = remember { mutableStateOf(authToken) }
    // Only a non-blank incoming token replaces the active one. If the caller later passes null or
    // blank, a token refreshed here is kept rather than cleared.
    LaunchedEffect(authToken) { if (!authToken.isNullOrBlank()) activeToken.value = authToken }
    // True while `start` is in flight. It switches the entry card to a spinner and makes
    // submitAnswer and startInterview ignore new requests.
    val loading = remember { mutableStateOf(false) }
    // Null means no interview has started yet, and the entry card is shown. startInterview stores
    // "" when the server returns no id, so any successful start still leaves the entry card.
    val interviewId = remember { mutableStateOf<String?>(null) }
    // Shown as its own list item. Each new call clears it before it begins, and a failed call sets
    // it.
    val errorText = remember { mutableStateOf<String?>(null) }
    // The whole conversation. submitAnswer sends it with every answer, completeInterview sends it
    // when closing, and loadSuggestions counts it to key the current turn.
    val messages = remember { mutableStateOf<List<OnboardingInterviewChatClient.Message>>(emptyList()) }
    // Plain answer chips. suggestionSet below holds the typed set. The chip row is shown when
    // either of them has content.
    val suggestions = remember { mutableStateOf<List<String>>(emptyList()) }
    val suggestionSet = remember { mutableStateOf<OnboardingInterviewChatClient.SuggestionSet?>(null) }
    // Labels picked so far in a multi-select set. They are reset whenever a reply arrives or an
    // answer is sent.
    val selectedLabels = remember { mutableStateOf<Set<String>>(emptySet()) }
    val debugPrompt = remember { mutableStateOf<InterviewDebugPrompt?>(null) }
    // While true, the chip row is hidden. Each reply and each sent answer sets it back to false.
    val showOther = remember { mutableStateOf(false) }
    // Set from a `message` reply that reports saved, or by a successful `complete`. Together with
    // keepChatting it decides whether the results panel replaces the input.
    val saved = remember { mutableStateOf(false) }
    // Key "interviewId:messageCount" of the turn whose chips are being fetched. Clearing it or
    // replacing it makes loadSuggestions drop a late result.
    val suggestionsLoadingFor = remember { mutableStateOf<String?>(null) }
    // sending covers a `message` call and saving covers a `complete` call. Either one disables the
    // input and shows the pending row.
    val sending = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val input = remember { mutableStateOf("") }
    // Lets the member hide the results panel and keep answering after the interview is saved.
    // submitAnswer sets it back to false when Fern completes again.
    val keepChatting = remember { mutableStateOf(false) }
    // The helpers take a non-null entry point, so a missing one is sent as an empty string.
    val entry = entryPoint.orEmpty()
    val listState = rememberLazyListState()

    // System back goes to the same onBack as the toolbar arrow.
    BackHandler(onBack = onBack)
    // Keeps the newest turn in view.
    LaunchedEffect(messages.value.size) {
        // The effect is keyed on the list size. When a reply replaces the list with one of the
        // same length, the view does not scroll.
        if (messages.value.isNotEmpty()) listState.animateScrollToItem(messages.value.size - 1)
    }

    // The shared state holders are bundled here so the keyboard Send action and the send button
    // call the same path. submitAnswer trims the text and ignores it when blank.
    val send: (String) -> Unit = { text ->
        submitAnswer(
            scope = scope,
            awaitInterviewLanguageSettled = awaitInterviewLanguageSettled,
            refreshAuthToken = refreshAuthToken,
            interviewType = interviewType,
            client = client,
            interviewLanguage = interviewLanguage,
            debugMode = debugMode,
            entryPoint = entry,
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
            text = text,
        )
    }
    // Used by the Finish button. completeInterview returns early while a save is already running
    // or before an interview exists.
    val finish: () -> Unit = {
        completeInterview(
            scope, refreshAuthToken, client, interviewLanguage, debugMode, interviewId, saving, saved,
            messages, errorText, copyStrings, activeToken,
        )
    }

    // The body is a column. The scrolling conversation takes the free space above the fixed answer
    // controls.
    Scaffold(
        topBar = {
            SponicaTopAppBar(
                title = t(copyStrings, "mobile.text_interview.title", "Chat with Fern"),
                topBarActions = topBarActions,
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = t(copyStrings, "mobile.common.back", "Back"))
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // weight(1f) gives the list all the height the bottom controls leave, so the controls
            // stay pinned below it.
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(SponicaSpacing.screenPadding),
                verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step3),
            ) {
                // The entry card is only an item in the list, so it disappears as soon as
                // interviewId becomes non-null.
                if (interviewId.value == null) {
                    item(key = "entry") {
                        // While `start` runs, the card is replaced by a centred spinner. This
                        // means the start button cannot be tapped twice.
                        if (loading.value) {
                            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator()
                            }
                        } else {
                            // The card gets the same state holders as this screen, so starting
                            // from the card fills the conversation that the list below renders.
                            val card = TextInterviewItemContent(
                                activeToken = activeToken,
                                copyStrings = copyStrings,
                                scope = scope,
                                awaitInterviewLanguageSettled = awaitInterviewLanguageSettled,
                                refreshAuthToken = refreshAuthToken,
                                client = client,
                                interviewLanguage = interviewLanguage,
                                interviewType = interviewType,
                                debugMode = debugMode,
                                entryPoint = entry,
                                onSwitchToVoice = onSwitchToVoice,
                                loading = loading,
                                interviewId = interviewId,
                                errorText = errorText,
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
                            // Content is called with the card as its receiver.
                            with(card) { Content() }
                        }
                    }
                }
                // Items here have no key, so the test tag follows each turn's position: the first
                // turn is tagged "text_interview.turn.0".
                itemsIndexed(messages.value) { index, message ->
                    ChatTurn(message = message, modifier = Modifier.testTag("$TEXT_INTERVIEW_TURN_TAG.$index"))
                }
                // One pending row covers both kinds of call. When sending and saving are both
                // true, the saving text wins.
                if (sending.value || saving.value) {
                    item(key = "pending") {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                            Text(
                                if (saving.value) {
                                    t(copyStrings, "mobile.text_interview.saving", "Saving your interview…")
                                } else {
                                    t(copyStrings, "mobile.text_interview.thinking", "Fern is thinking…")
                                },
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                // The error sits after the turns and the pending row, so it appears under the
                // newest message.
                errorText.value?.let { message ->
                    item(key = "error") {
                        Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
                // The debug panel needs both debugMode and a prompt from the server. applyResponse
                // keeps the last prompt when a reply carries none.
                if (debugMode && debugPrompt.value != null) {
                    item(key = "debug") {
                        InterviewDebugPromptPanel(
                            debugPrompt = debugPrompt.value,
                            copyStrings = copyStrings,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }

            // The answer controls appear only after an interview exists. Before that, the entry
            // card is the only way in.
            if (interviewId.value != null) {
                // Example: saved true and keepChatting false gives done, so the results panel
                // shows. Keep chatting makes done false again while saved stays true.
                val done = saved.value && !keepChatting.value
                Column(
                    modifier = Modifier.fillMaxWidth().padding(SponicaSpacing.screenPadding),
                    verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
                ) {
                    if (done) {
                        Text(t(copyStrings, "mobile.text_interview.saved", "Thanks! Fern saved what you shared."))
                        // Handing over to the payoff is left to the member's tap; saving alone
                        // does not navigate away.
                        Button(onClick = onInterviewCompleted, modifier = Modifier.fillMaxWidth().testTag("text_interview.see_results")) {
                            Text(t(copyStrings, "mobile.text_interview.see_results", "See what Fern learned"))
                        }
                        // saved stays true here. Only the panel is hidden, so the input and Finish
                        // come back.
                        TextButton(onClick = { keepChatting.value = true }) {
                            Text(t(copyStrings, "mobile.text_interview.keep_chatting", "Keep chatting"))
                        }
                    } else {
                        // The chips are hidden while a reply is awaited and while the free-text
                        // "other" path is open.
                        if (!sending.value && !showOther.value &&
                            (suggestionSet.value != null || suggestions.value.isNotEmpty())
                        ) {
                            FlowRow(
                                horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2),
                            ) {
                                // The chips receive every state holder, because picking a chip
                                // sends an answer through the same flow as typing.
                                TextInterviewSuggestionChips(
                                    typedSet = suggestionSet.value,
                                    activeToken = activeToken,
                                    copyStrings = copyStrings,
                                    scope = scope,
                                    awaitInterviewLanguageSettled = awaitInterviewLanguageSettled,
                                    refreshAuthToken = refreshAuthToken,
                                    client = client,
                                    interviewLanguage = interviewLanguage,
                                    interviewType = interviewType,
                                    debugMode = debugMode,
                                    entryPoint = entry,
                                    selectedLabels = selectedLabels,
                                    interviewId = interviewId,
                                    sending = sending,
                                    saving = saving,
                                    saved = saved,
                                    loading = loading,
                                    errorText = errorText,
                                    messages = messages,
                                    suggestions = suggestions,
                                    suggestionSet = suggestionSet,
                                    debugPrompt = debugPrompt,
                                    showOther = showOther,
                                    suggestionsLoadingFor = suggestionsLoadingFor,
                                    input = input,
                                    keepChatting = keepChatting,
                                )
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The field is only disabled during sending or saving. It stays
                            // editable during loading, and submitAnswer rejects a send at that
                            // time.
                            OutlinedTextField(
                                value = input.value,
                                onValueChange = { input.value = it },
                                modifier = Modifier.weight(1f).testTag(TEXT_INTERVIEW_INPUT_TAG),
                                enabled = !sending.value && !saving.value,
                                placeholder = { Text(t(copyStrings, "mobile.text_interview.input_hint", "Type your answer")) },
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                                keyboardActions = KeyboardActions(onSend = { send(input.value) }),
                            )
                            // The button is also disabled for blank text, which the field's Send
                            // action is not.
                            IconButton(
                                onClick = { send(input.value) },
                                enabled = input.value.isNotBlank() && !sending.value && !saving.value,
                                modifier = Modifier.testTag("text_interview.send"),
                            ) {
                                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = t(copyStrings, "mobile.text_interview.send", "Send"))
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(SponicaSpacing.step2)) {
                            // Switching to voice is blocked only while saving, so a save in flight
                            // is never left behind.
                            OutlinedButton(onClick = onSwitchToVoice, enabled = !saving.value) {
                                SwitchToVoiceLabel(copyStrings = copyStrings)
                            }
                            // Finish needs at least one turn and no call in flight. It stays
                            // enabled after a failed save, so the member can retry.
                            TextButton(onClick = finish, enabled = !sending.value && !saving.value && messages.value.isNotEmpty()) {
                                Text(t(copyStrings, "mobile.text_interview.finish", "Finish"))
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One chat turn: Fern's on the left, the member's on the right. */
@Composable
private fun ChatTurn(message: OnboardingInterviewChatClient.Message, modifier: Modifier = Modifier) {
    // Only the role "user" counts as the member. Every other role, including "assistant", is drawn
    // on Fern's side.
    val mine = message.role == "user"
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.widthIn(max = 320.dp),
        ) {
            Text(
                text = message.content,
                modifier = Modifier.padding(horizontal = SponicaSpacing.step3, vertical = SponicaSpacing.step2),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

/** Label of the entry card's start button. */
@Composable
internal fun StartButtonLabel(copyStrings: Map<String, String>) {
    // The text is read from copyStrings with an English fallback.
    Text(t(copyStrings, "mobile.text_interview.start", "Start the interview"))
}

/** Label of the switch back to the voice interview. */
@Composable
internal fun SwitchToVoiceLabel(copyStrings: Map<String, String>) {
    // The voice switch button in the answer controls uses this label.
    Text(t(copyStrings, "mobile.text_interview.switch_to_voice", "Talk instead"))
}

/** The picked labels of a multi-select set as one answer, in the set's own order. */
internal fun joinSelectedLabels(
    items: List<OnboardingInterviewChatClient.SuggestionItem>,
    selected: Set<String>,
): String = items.map { it.label }.filter { it in selected }.distinct().joinToString(", ")

/**
 * Runs [call] with the live token, and once more with a refreshed token when the server refuses
 * it. The refreshed token is kept in [activeToken] for the next call.
 */
private suspend fun withTokenRetry(
    activeToken: MutableState<String?>,
    refreshAuthToken: suspend () -> String?,
    call: suspend (String?) -> OnboardingInterviewChatClient.Result,
): OnboardingInterviewChatClient.Result {
    // A blank stored token is treated as missing and refreshed up front. If the refresh gives
    // null, the call still runs with a null token.
    var token = activeToken.value?.takeIf { it.isNotBlank() } ?: refreshAuthToken()?.also { activeToken.value = it }
    val first = call(token)
    // Only an HTTP 401 or one of the two token error codes triggers a retry. Every other error is
    // returned unchanged.
    if (first is OnboardingInterviewChatClient.Result.Error &&
        (first.statusCode == 401 || first.errorCode == "invalid_token" || first.errorCode == "invalid_google_token")
    ) {
        // If the refresh gives nothing usable, the original error is returned and the stored token
        // is left as it was.
        token = refreshAuthToken()?.takeIf { it.isNotBlank() } ?: return first
        activeToken.value = token
        // The second result is returned as it is, even if it is another token error, so each call
        // is retried at most once.
        return call(token)
    }
    return first
}

/** The message shown for a failed chat call. */
private fun chatErrorText(copyStrings: Map<String, String>, error: OnboardingInterviewChatClient.Result.Error): String =
    error.message?.takeIf { it.isNotBlank() }
        ?: t(copyStrings, "mobile.text_interview.error", "Fern couldn’t answer just now. Try again.")

/**
 * Applies a reply: the server's conversation (or the local one plus the reply), the answer chips
 * and the debug prompt. Returns true when the server prepares the chips separately.
 */
private fun applyResponse(
    response: OnboardingInterviewChatClient.Response,
    messages: MutableState<List<OnboardingInterviewChatClient.Message>>,
    suggestions: MutableState<List<String>>,
    suggestionSet: MutableState<OnboardingInterviewChatClient.SuggestionSet?>,
    selectedLabels: MutableState<Set<String>>,
    debugPrompt: MutableState<InterviewDebugPrompt?>,
    showOther: MutableState<Boolean>,
): Boolean {
    // The server's list wins when it is non-empty. Example: local [user "hi"], an empty server
    // list and reply "Hello" give [user "hi", assistant "Hello"].
    messages.value = when {
        response.messages.isNotEmpty() -> response.messages
        !response.reply.isNullOrBlank() ->
            messages.value + OnboardingInterviewChatClient.Message(role = "assistant", content = response.reply)
        else -> messages.value
    }
    // Chips are always replaced, even with empty ones, so the chips of an earlier turn never carry
    // over.
    suggestions.value = response.suggestions
    suggestionSet.value = response.suggestion_set
    selectedLabels.value = emptySet()
    showOther.value = false
    // A reply without a debug prompt keeps the one shown before.
    response.debug_prompt?.let { debugPrompt.value = it }
    // A missing suggestions_pending counts as false, so no separate fetch is made.
    return response.suggestions_pending == true
}

/** Fetches the answer chips for the current turn, unless a newer turn replaced it meanwhile. */
private suspend fun loadSuggestions(
    client: OnboardingInterviewChatClient,
    refreshAuthToken: suspend () -> String?,
    interviewLanguage: Language,
    interviewId: MutableState<String?>,
    messages: MutableState<List<OnboardingInterviewChatClient.Message>>,
    suggestions: MutableState<List<String>>,
    suggestionSet: MutableState<OnboardingInterviewChatClient.SuggestionSet?>,
    suggestionsLoadingFor: MutableState<String?>,
    activeToken: MutableState<String?>,
) {
    // Example: interview "abc" with 3 messages gives "abc:3". A later answer changes the count, so
    // the key changes with it.
    val turnKey = "${interviewId.value}:${messages.value.size}"
    // Claiming the key here lets submitAnswer cancel this load by clearing it before the response
    // arrives.
    suggestionsLoadingFor.value = turnKey
    val result = withTokenRetry(activeToken, refreshAuthToken) { token ->
        client.suggestions(token, interviewId.value, interviewLanguage.code)
    }
    // The result is dropped if another load replaced the key, or if a new answer cleared it. The
    // holder is then left alone for its new owner.
    if (suggestionsLoadingFor.value != turnKey) return
    suggestionsLoadingFor.value = null
    // A failed fetch is silent: the chip holders stay as they were and no error text is shown.
    if (result is OnboardingInterviewChatClient.Result.Ok) {
        suggestions.value = result.response.suggestions
        suggestionSet.value = result.response.suggestion_set
    }
}

/**
 * Starts the interview (`start`) once the interview language is stored, and shows Fern's first
 * question.
 */
internal fun startInterview(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    interviewId: MutableState<String?>,
    activeToken: MutableState<String?>,
    copyStrings: Map<String, String>,
    errorText: MutableState<String?>,
    awaitInterviewLanguageSettled: suspend () -> Boolean,
    interviewType: String,
    client: OnboardingInterviewChatClient,
    interviewLanguage: Language,
    debugMode: Boolean,
    entryPoint: String,
    refreshAuthToken: suspend () -> String?,
    messages: MutableState<List<OnboardingInterviewChatClient.Message>>,
    suggestions: MutableState<List<String>>,
    suggestionSet: MutableState<OnboardingInterviewChatClient.SuggestionSet?>,
    selectedLabels: MutableState<Set<String>>,
    debugPrompt: MutableState<InterviewDebugPrompt?>,
    showOther: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    suggestionsLoadingFor: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    // A second start, or a start during a send, is ignored.
    if (loading.value || sending.value) return
    loading.value = true
    // The error is cleared before the language wait, so an earlier failure does not linger during
    // the retry.
    errorText.value = null
    scope.launch {
        try {
            // The interview starts only after the language save succeeds. On failure the finally
            // block still clears loading, so the card can be tapped again.
            if (!awaitInterviewLanguageSettled()) {
                errorText.value = t(
                    copyStrings,
                    "mobile.settings.interview_language.save_failed",
                    "Couldn't save that — check your connection and try again.",
                )
                return@launch
            }
            // start receives the language code, type, debug flag and entry point.
            val result = withTokenRetry(activeToken, refreshAuthToken) { token ->
                client.start(token, interviewLanguage.code, interviewType, debugMode, entryPoint)
            }
            when (result) {
                is OnboardingInterviewChatClient.Result.Ok -> {
                    // The state is reset before applyResponse, which appends a lone reply to the
                    // current list. This way the first question starts a fresh conversation
                    // instead of extending an old one.
                    saved.value = false
                    messages.value = emptyList()
                    val pending = applyResponse(
                        result.response, messages, suggestions, suggestionSet, selectedLabels, debugPrompt, showOther,
                    )
                    // The id is set after the messages, and a missing id becomes "". That empty
                    // string still counts as started for the screen and for completeInterview.
                    interviewId.value = result.response.interview_id ?: ""
                    // loadSuggestions runs inside this coroutine, so loading stays true, and the
                    // card keeps its spinner state, until the chips arrive or fail.
                    if (pending) {
                        loadSuggestions(
                            client, refreshAuthToken, interviewLanguage, interviewId, messages, suggestions,
                            suggestionSet, suggestionsLoadingFor, activeToken,
                        )
                    }
                }
                is OnboardingInterviewChatClient.Result.Error -> errorText.value = chatErrorText(copyStrings, result)
            }
        } finally {
            // The finally block clears loading after every outcome, including cancellation and the
            // early return on a failed language save.
            loading.value = false
        }
    }
}

/**
 * Sends one answer (`message`) with the whole conversation and shows Fern's reply. When Fern says
 * the interview is complete it is closed and saved right away; [keepChatting] is cleared so the
 * screen offers the results.
 */
internal fun submitAnswer(
    scope: CoroutineScope,
    awaitInterviewLanguageSettled: suspend () -> Boolean,
    refreshAuthToken: suspend () -> String?,
    interviewType: String,
    client: OnboardingInterviewChatClient,
    interviewLanguage: Language,
    debugMode: Boolean,
    entryPoint: String,
    interviewId: MutableState<String?>,
    sending: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    messages: MutableState<List<OnboardingInterviewChatClient.Message>>,
    suggestions: MutableState<List<String>>,
    suggestionSet: MutableState<OnboardingInterviewChatClient.SuggestionSet?>,
    selectedLabels: MutableState<Set<String>>,
    debugPrompt: MutableState<InterviewDebugPrompt?>,
    showOther: MutableState<Boolean>,
    suggestionsLoadingFor: MutableState<String?>,
    input: MutableState<String>,
    keepChatting: MutableState<Boolean>,
    errorText: MutableState<String?>,
    copyStrings: Map<String, String>,
    activeToken: MutableState<String?>,
    text: String,
) {
    // Whitespace-only text is treated as empty. Any call in flight blocks a new answer instead of
    // queueing it.
    val answer = text.trim()
    if (answer.isEmpty() || sending.value || saving.value || loading.value) return
    // Without an interview yet, the answer waits for the start.
    if (interviewId.value == null) {
        // This branch only starts the interview. The answer itself is not sent, and the input
        // field keeps its text.
        startInterview(
            scope, loading, interviewId, activeToken, copyStrings, errorText, awaitInterviewLanguageSettled,
            interviewType, client, interviewLanguage, debugMode, entryPoint, refreshAuthToken, messages,
            suggestions, suggestionSet, selectedLabels, debugPrompt, showOther, saved, suggestionsLoadingFor,
            sending,
        )
        return
    }
    // The list before the answer is kept so a failed call can restore it exactly.
    val previous = messages.value
    // The answer is sent together with the full conversation, and the same list is shown right
    // away.
    val outgoing = previous + OnboardingInterviewChatClient.Message(role = "user", content = answer)
    messages.value = outgoing
    input.value = ""
    // The chips of the answered turn are removed at once. Clearing suggestionsLoadingFor makes any
    // load still running for that turn discard its result.
    suggestions.value = emptyList()
    suggestionSet.value = null
    selectedLabels.value = emptySet()
    showOther.value = false
    suggestionsLoadingFor.value = null
    errorText.value = null
    // sending is set before the coroutine starts, so a second tap in the same frame already hits
    // the guard above.
    sending.value = true
    scope.launch {
        // completed is only set from a successful reply, so an error or exception never triggers
        // the save below.
        var completed = false
        try {
            // interviewId.value is read inside the lambda, so the retry uses the current id.
            val result = withTokenRetry(activeToken, refreshAuthToken) { token ->
                client.send(token, interviewId.value, interviewLanguage.code, outgoing, debugMode)
            }
            when (result) {
                is OnboardingInterviewChatClient.Result.Ok -> {
                    val pending = applyResponse(
                        result.response, messages, suggestions, suggestionSet, selectedLabels, debugPrompt, showOther,
                    )
                    // Both flags come from the server. completed means Fern is done, and saved
                    // means the server already stored the interview with this reply.
                    completed = result.response.completed
                    saved.value = result.response.saved
                    // No chips are fetched for a finished interview, because the results panel
                    // replaces them.
                    if (pending && !completed) {
                        loadSuggestions(
                            client, refreshAuthToken, interviewLanguage, interviewId, messages, suggestions,
                            suggestionSet, suggestionsLoadingFor, activeToken,
                        )
                    }
                }
                is OnboardingInterviewChatClient.Result.Error -> {
                    // The answer is put back so nothing typed is lost.
                    messages.value = previous
                    // The answer goes back into the field, so the member can resend it unchanged.
                    input.value = answer
                    errorText.value = chatErrorText(copyStrings, result)
                }
            }
        } finally {
            // Clearing sending in finally re-enables the input after success, error or
            // cancellation.
            sending.value = false
        }
        // The save step comes after sending is cleared. If the coroutine was cancelled inside the
        // try, this code is never reached.
        if (completed) {
            // When Fern completes again after the member chose to keep chatting, the results panel
            // is offered once more.
            keepChatting.value = false
            // `complete` is called only when the reply did not already save the interview.
            // Otherwise saved is true and the panel can show at once.
            if (!saved.value) {
                completeInterview(
                    scope, refreshAuthToken, client, interviewLanguage, debugMode, interviewId, saving, saved,
                    messages, errorText, copyStrings, activeToken,
                )
            }
        }
    }
}

/** Closes the interview (`complete`) so the server saves what was learned. */
internal fun completeInterview(
    scope: CoroutineScope,
    refreshAuthToken: suspend () -> String?,
    client: OnboardingInterviewChatClient,
    interviewLanguage: Language,
    debugMode: Boolean,
    interviewId: MutableState<String?>,
    saving: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    messages: MutableState<List<OnboardingInterviewChatClient.Message>>,
    errorText: MutableState<String?>,
    copyStrings: Map<String, String>,
    activeToken: MutableState<String?>,
) {
    // A second save while one runs is ignored. An empty id passes this check; only a missing one
    // stops it.
    if (saving.value || interviewId.value == null) return
    saving.value = true
    // A previous error is cleared so a retried save starts clean.
    errorText.value = null
    scope.launch {
        try {
            // The conversation is read when the call is made, and read again on a token retry.
            val result = withTokenRetry(activeToken, refreshAuthToken) { token ->
                client.complete(token, interviewId.value, interviewLanguage.code, messages.value, debugMode)
            }
            when (result) {
                is OnboardingInterviewChatClient.Result.Ok -> saved.value = true
                is OnboardingInterviewChatClient.Result.Error -> errorText.value = chatErrorText(copyStrings, result)
            }
        } finally {
            // saving is cleared after every outcome, so the input and Finish never stay disabled
            // after a failed or cancelled save.
            saving.value = false
        }
    }
}
