/*
 * Renders the agent setup step and drives two network round trips from it. Create gets a token
 * (the passed one, or a refreshed one when blank), asks SpotkaApiKeysClient for a key labelled
 * "onboarding" and hands the paste text up through onPasteTextCreated. The caller then passes it
 * back as pasteText, which swaps the create button for the copy and finish controls. The finish
 * button fetches the profile, retrying once with a fresh token on an auth failure, and calls
 * onFinished only when serverProfileBasicsCaptured accepts it. Both flows share busy flags, one
 * snackbar host and a check against the stored user_email.
 */
package com.peldanor.sponic.ui.screens

import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.peldanor.sponic.model.copyText
import com.peldanor.sponic.network.ProfileSyncClient
import com.peldanor.sponic.network.SpotkaApiKeysClient
import com.peldanor.sponic.ui.theme.SponicaPrimaryButton
import com.peldanor.sponic.ui.theme.SponicaSpacing
import kotlinx.coroutines.launch

/**
 * Small centred text link in a muted colour; it keeps no state and only forwards taps to onClick,
 * which are ignored while enabled is false.
 */
@Composable
fun AgentOnboardLink(
    label: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.testTag("onboarding.agent.link"),
        enabled = enabled,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * The agent setup screen: creates a personal API key, shows the paste text
 * for copying into the member's own AI assistant, and checks with the server
 * whether the profile basics have been captured before finishing.
 */
@Composable
fun AgentOnboardScreen(
    authToken: String?,
    ownerEmail: String?,
    copyStrings: Map<String, String>,
    pasteText: String?,
    onPasteTextCreated: (String) -> Unit,
    refreshAuthToken: suspend () -> String?,
    prefs: SharedPreferences,
    onFinished: () -> Unit,
    onBack: () -> Unit,
) {
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so a
    // pending create or check stops with it.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val clipboard: ClipboardManager = LocalClipboardManager.current
    // Clients are remembered so recomposition reuses the same instances instead of building new
    // ones each time.
    val keysClient = remember { SpotkaApiKeysClient() }
    val profileClient = remember { ProfileSyncClient() }
    // Both flags are Compose state, so flipping them recomposes the buttons into their busy or
    // disabled form; they also stop create() and checkFinished() from overlapping themselves.
    val creating = remember { mutableStateOf(false) }
    val checking = remember { mutableStateOf(false) }

    // Wraps copyText with copyStrings so every visible string is named by a key plus an English
    // fallback.
    fun t(key: String, fallback: String): String =
        copyText(copyStrings, key, fallback = fallback)

    // Resolved during composition so the launched coroutines can show these texts without looking
    // them up again.
    val createFailedText = t("mobile.settings.api_access.create_failed", "Could not create a key. Try again.")
    val notDoneText = t(
        "mobile.agent_onboard.not_done",
        "Your profile is not finished yet. Ask your assistant to check do=questions.",
    )
    val copiedText = t("mobile.settings.api_access.copied", "Copied")

    // The signed-in member may change while a request is in flight.
    fun stillSameMember(): Boolean = prefs.getString("user_email", null) == ownerEmail

    // Mints at most one key per screen: it returns early while a request is running or once
    // pasteText exists, so double taps cannot create a second key.
    fun create() {
        if (creating.value) return
        if (pasteText != null) return
        creating.value = true
        scope.launch {
            try {
                // A null or blank token counts as missing and triggers refreshAuthToken; if that
                // also yields nothing, the failure snackbar shows and no request is sent.
                val token = authToken?.takeIf { it.isNotBlank() } ?: refreshAuthToken()
                if (token.isNullOrBlank()) {
                    snackbarHostState.showSnackbar(createFailedText)
                    return@launch
                }
                val result = keysClient.create(
                    token,
                    label = "onboarding",
                )
                // Checked after the network call and before any effect: if user_email in prefs no
                // longer equals ownerEmail, the key is not handed to onPasteTextCreated and no
                // snackbar appears.
                if (!stillSameMember()) return@launch
                when (result) {
                    is SpotkaApiKeysClient.CreateResult.Created -> {
                        // A Created result with empty paste text is treated as a failure, because
                        // there would be nothing to copy.
                        if (result.key.pasteText.isNotBlank()) {
                            onPasteTextCreated(result.key.pasteText)
                        } else {
                            snackbarHostState.showSnackbar(createFailedText)
                        }
                    }
                    is SpotkaApiKeysClient.CreateResult.Refused -> {
                        // The server's refusal message is shown when present, otherwise the
                        // generic failure text.
                        snackbarHostState.showSnackbar(result.message ?: createFailedText)
                    }
                }
            } finally {
                // Runs on success, failure, early return and cancellation alike, so the create
                // button is re-enabled in every case.
                creating.value = false
            }
        }
    }

    // Unlike create(), this may run any number of times; only the checking flag prevents two
    // requests at once.
    fun checkFinished() {
        if (checking.value) return
        checking.value = true
        scope.launch {
            try {
                val token = authToken?.takeIf { it.isNotBlank() } ?: refreshAuthToken()
                // A missing token leaves result null, which falls through to the not-done snackbar
                // below.
                var result = if (token.isNullOrBlank()) null else profileClient.getProfile(token)
                // Auth failure is detected by HTTP 401 or either token error code; for example a
                // stale authToken returning 401 leads to one refresh and one more getProfile,
                // while other errors are not retried.
                if (result is ProfileSyncClient.Result.Error &&
                    (result.statusCode == 401 ||
                        result.errorCode == "invalid_token" ||
                        result.errorCode == "invalid_google_token")
                ) {
                    // This always asks for a new token rather than reusing authToken; if refresh
                    // yields nothing, the original error result stays in place.
                    val freshToken = refreshAuthToken()?.takeIf { it.isNotBlank() }
                    if (freshToken != null) {
                        result = profileClient.getProfile(freshToken)
                    }
                }
                if (!stillSameMember()) return@launch
                // Only an Ok result with a non-null profile counts; an error or a null result
                // leave profile null.
                val profile = (result as? ProfileSyncClient.Result.Ok)
                    ?.data
                    ?.profile
                if (profile != null && serverProfileBasicsCaptured(profile)) {
                    // Called before onFinished so whatever it writes to prefs is in place before
                    // navigation moves on.
                    cacheServerBasicsAsCaptured(prefs, profile)
                    onFinished()
                } else {
                    // Also shown for network and auth errors, not only for an unfinished profile,
                    // since all those paths leave profile null.
                    snackbarHostState.showSnackbar(notDoneText)
                }
            } finally {
                checking.value = false
            }
        }
    }

    BackHandler(enabled = false, onBack = onBack)

    // The one snackbar host serves create failures, refusals, the not-done message and the copy
    // confirmation.
    Scaffold(snackbarHost = { SnackbarHost(hostState = snackbarHostState) }) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(SponicaSpacing.screenPadding)
                .testTag("agent_onboard.screen"),
            verticalArrangement = Arrangement.spacedBy(SponicaSpacing.step4),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            OnboardingHeading(t("mobile.agent_onboard.title", "Set up Spotka with your AI assistant"))
            Text(
                text = t(
                    "mobile.agent_onboard.intro",
                    "Your own AI assistant (Claude, ChatGPT or another) can ask you the setup questions in a chat and save your answers to Spotka. Create a key, copy the instructions and paste them into your assistant.",
                ),
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.fillMaxWidth(),
            )
            // The layout follows pasteText from the caller rather than local state, so the shown
            // key lasts as long as the caller keeps it.
            if (pasteText == null) {
                SponicaPrimaryButton(
                    onClick = { create() },
                    enabled = !creating.value,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("agent_onboard.create"),
                ) {
                    Text(
                        if (creating.value) {
                            t("mobile.agent_onboard.creating", "Creating key…")
                        } else {
                            t("mobile.agent_onboard.create", "Create key")
                        },
                    )
                }
            } else {
                Text(
                    text = t(
                        "mobile.agent_onboard.ready",
                        "Paste this into your AI assistant. It holds your personal key, so share it only with your own assistant.",
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.fillMaxWidth(),
                )
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Text(
                        text = pasteText,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(12.dp),
                    )
                }
                // Copies the whole paste text, personal key included, to the clipboard, then
                // confirms in its own coroutine because showSnackbar suspends.
                SponicaPrimaryButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(pasteText))
                        scope.launch { snackbarHostState.showSnackbar(copiedText) }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("agent_onboard.copy"),
                ) { Text(t("mobile.agent_onboard.copy", "Copy instructions")) }
                Text(
                    text = t(
                        "mobile.agent_onboard.revoke_note",
                        "You can revoke this key any time in Settings, API access.",
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Finishing is offered only once a key exists, and onFinished is reached only
                // through checkFinished's server check.
                OutlinedButton(
                    onClick = { checkFinished() },
                    enabled = !checking.value,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("agent_onboard.done"),
                ) { Text(t("mobile.agent_onboard.done", "I'm done")) }
            }
            // Shown in both states and calls onBack directly, without looking at the creating or
            // checking flags.
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("agent_onboard.back"),
            ) { Text(t("mobile.agent_onboard.back", "Back")) }
        }
    }
}
