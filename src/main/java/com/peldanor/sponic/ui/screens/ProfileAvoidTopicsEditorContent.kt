/*
 * Builds a full-screen Compose editor where the user marks activities they would rather not be
 * suggested, and hands the choice to a save routine. The class keeps every input as a constructor
 * field and draws the screen in its invoke operator. Three MutableStates are shared with the
 * caller: picked holds the current choices, busy gates the controls, and error shows a failure
 * line. Tapping Save passes these states, the stored list, the token refresher and both clients to
 * saveAvoidTopics, and the screen redraws to match whatever values busy, error and picked then
 * hold.
 */
package com.peldanor.sponic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.peldanor.sponic.network.ProfileAcquisitionClient
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.ui.components.InterestPicker
import com.peldanor.sponic.ui.components.InterestPickerSize
import com.peldanor.sponic.ui.components.interestPickerOption
import com.peldanor.sponic.ui.theme.SponicaSpacing
import com.peldanor.sponic.model.ProfileQuestionGaps
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the screen's inputs as fields, so invoke only has to read them during composition.
 */
private class ProfileAvoidTopicsEditorContent(
    private val options: List<ProfileSyncClient.OverviewQuickOption>,
    private val picked: MutableState<List<String>>,
    private val copyStrings: Map<String, String>,
    private val stored: List<String>,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val authToken: String,
    private val refreshAuthToken: suspend () -> String,
    private val client: ProfileAcquisitionClient,
    private val profileClient: ProfileSyncClient,
    private val onSaved: (ProfileSyncClient.ProfileGetResponse) -> Unit,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<Boolean>,
) {
    // Localized copy for the key, or the fallback text when none is provided.
    private fun t(key: String, fallback: String): String = copyStrings[key] ?: fallback

    /**
     * Must be called from a composable context, because it builds the whole layout and uses
     * remember for its click handlers.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(SponicaSpacing.screenPadding)
                .verticalScroll(rememberScrollState())
                .testTag("profile.avoid_topics"),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step4),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    t("mobile.profile.card.avoid_topics", "Rather not be suggested"),
                    style = MaterialTheme.typography.titleLarge,
                )
                // Cancel is disabled while busy is true, so this button cannot close the screen in
                // the middle of a save.
                TextButton(onClick = onDismiss, enabled = !busy.value) {
                    Text(t("mobile.common.cancel", "Cancel"))
                }
            }
            Text(
                t("mobile.profile.avoid_topics.q", "Any activities you would rather not be suggested?"),
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                t("mobile.profile.avoid_topics.hint", "We will not suggest these. Change them at any time."),
                style = MaterialTheme.typography.bodySmall,
            )
            // The selected set is rebuilt from the picked list on every recomposition, and an
            // Int.MAX_VALUE limit means the picker places no practical cap on how many topics are
            // chosen.
            InterestPicker(
                InterestPickerSize.Full,
                options.map {
                    // A null value becomes an empty string, and the label is looked up in
                    // copyStrings under copy_key, falling back to the option's own label text.
                    interestPickerOption(
                        it.value ?: "",
                        t(it.copy_key ?: "", it.label ?: ""),
                        it.category_group,
                    )
                },
                picked.value.toSet(),
                remember(picked) {
                    { value: String ->
                        picked.value = if (picked.value.contains(value)) {
                            // Toggling removes a value that is already in the list, so ["hiking"]
                            // becomes [] when "hiking" is tapped again.
                            picked.value - value
                        } else {
                            // A new value is appended, so the list keeps tap order, and tapping
                            // "golf" on ["hiking"] gives ["hiking", "golf"].
                            picked.value + value
                        }
                    }
                },
                copyStrings,
                maxSelection = Int.MAX_VALUE,
                enabled = !busy.value,
            )
            // The click lambda is remembered and rebuilt only when one of the listed keys changes,
            // so a token refresh or a new stored list yields a fresh handler.
            Button(
                onClick = remember(
                    stored, picked, onDismiss, scope, authToken, refreshAuthToken, client, profileClient, onSaved,
                ) {
                    {
                        saveAvoidTopics(
                            stored = stored,
                            onDismiss = onDismiss,
                            scope = scope,
                            busy = busy,
                            picked = picked,
                            authToken = authToken,
                            refreshAuthToken = refreshAuthToken,
                            onSaved = onSaved,
                            error = error,
                            client = client,
                            profileClient = profileClient,
                        )
                    }
                },
                enabled = !busy.value,
            ) {
                // The button label reads from busy, so it shows the saving text for exactly as
                // long as busy stays true.
                Text(if (busy.value) t("mobile.profile.saving", "Saving\u2026") else t("mobile.profile.save", "Save"))
            }
            // The failure message stays on screen while error is true, and nothing in this class
            // sets it back to false.
            if (error.value) {
                Text(
                    t("mobile.profile.save_failed", "Couldn\u2019t save. Try again."),
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}

/**
 * Posts the difference between [stored] and [picked] for act_interest_coverage (reject_option for
 * new picks, clear_reject for dropped ones; a 401 refreshes the token once), then reloads the
 * profile for [onSaved]. The editor closes only when every step succeeded; otherwise [error] is
 * raised. An unchanged selection just closes it.
 */
private fun saveAvoidTopics(
    stored: List<String>,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    picked: MutableState<List<String>>,
    authToken: String,
    refreshAuthToken: suspend () -> String,
    onSaved: (ProfileSyncClient.ProfileGetResponse) -> Unit,
    error: MutableState<Boolean>,
    client: ProfileAcquisitionClient,
    profileClient: ProfileSyncClient,
) {
    if (busy.value) return
    val changes = ProfileQuestionGaps.avoidTopicChanges(stored, picked.value)
    if (changes.reject.isEmpty() && changes.clear.isEmpty()) {
        onDismiss()
        return
    }
    busy.value = true
    error.value = false
    scope.launch {
        try {
            var token = authToken
            suspend fun post(action: String, values: List<String>): Boolean {
                if (values.isEmpty()) return true
                suspend fun once(bearer: String) = client.submit(
                    authToken = bearer,
                    action = action,
                    attributeId = "act_interest_coverage",
                    values = values,
                    surface = "activity_prefs",
                    channel = "profile_editor",
                )
                var result = once(token)
                if (result is ProfileAcquisitionClient.Result.Error && result.statusCode == 401) {
                    token = refreshAuthToken()
                    result = once(token)
                }
                return (result as? ProfileAcquisitionClient.Result.Ok)?.data?.ok == true
            }
            val rejected = post("reject_option", changes.reject)
            val cleared = post("clear_reject", changes.clear)
            val fresh = profileClient.getProfile(token)
            if (fresh is ProfileSyncClient.Result.Ok) onSaved(fresh.data)
            if (rejected && cleared && fresh is ProfileSyncClient.Result.Ok) onDismiss() else error.value = true
        } finally {
            busy.value = false
        }
    }
}
